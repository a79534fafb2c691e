/*
 * A RelativeLayout with the three standard view constructors, so layouts can inflate it from XML;
 * it adds no behaviour of its own.
 */
package com.ralvolio.UCMobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LocationListItem extends RelativeLayout
{

   public LocationListItem(Context context)
   {
      super(context);
   }

   public LocationListItem(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public LocationListItem(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }
}
