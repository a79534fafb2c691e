/*
 * A horizontal, vertically centred row holding an image and a text label, exposed as public fields
 * so callers set their content directly. The children are added in this order: an optional leading
 * spacer, the image, a 10 pixel spacer, then the text.
 */
package com.ralvolio.UCMobile.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ImageTextView extends LinearLayout
{

   public ImageView image;
   public TextView text;

   public ImageTextView(Context context)
   {
      this(context, 0);
   }

   public ImageTextView(Context context, int PaddingPixels)
   {
      super(context);
      setOrientation(LinearLayout.HORIZONTAL);
      setGravity(Gravity.CENTER_VERTICAL);

      // Zero or negative padding adds no leading spacer, so the image starts at the left edge.
      if (PaddingPixels > 0)
         addSep(PaddingPixels);

      image = new ImageView(context);
      this.addView(image);
      addSep(10);

      text = new TextView(context);
      this.addView(text);
   }

   private void addSep(int pixels)
   {
      TextView last;
      last = new TextView(this.getContext());
      last.setMinimumWidth(pixels);
      this.addView(last);
   }
}
