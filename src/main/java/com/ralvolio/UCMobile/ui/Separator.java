/*
 * A thin divider: a horizontal LinearLayout 4 pixels wide and as tall as its parent, filled by
 * inflating control_separator into itself. onFinishInflate, which Android calls once inflation
 * from XML completes, applies the orientation and size again and looks up sep0 to sep2.
 */
package com.ralvolio.UCMobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jaltatia.ilinkpro.R;

public class Separator extends LinearLayout
{

   protected View sep0;
   protected View sep1;
   protected View sep2;

   public Separator(Context context)
   {
      this(context, null);
   }

   public Separator(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      setOrientation(HORIZONTAL);
      setLayoutParams(new LinearLayout.LayoutParams(4, ViewGroup.LayoutParams.FILL_PARENT));

      LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // attachToRoot is true, so the inflated views become children of this layout.
      li.inflate(R.layout.control_separator, this, true);
   }

   @Override
   protected void onFinishInflate()
   {
      super.onFinishInflate();
      setOrientation(HORIZONTAL);
      setLayoutParams(new LinearLayout.LayoutParams(4, ViewGroup.LayoutParams.FILL_PARENT));

      sep0 = findViewById(R.id.sep0);
      sep1 = findViewById(R.id.sep1);
      sep2 = findViewById(R.id.sep2);
   }
}
