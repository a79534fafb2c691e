package com.ralvolio.UCMobile.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Calls onDrawableTouch only for ACTION_DOWN events that land on the right compound drawable,
 * extended by fuzz pixels on each side.
 */
public abstract class RightDrawableOnTouchListener implements View.OnTouchListener
{
   protected Drawable drawable = null;
   protected int fuzz = 0;
   protected TextView view;

   public RightDrawableOnTouchListener(TextView view)
   {
      super();
      this.view = view;
   }

   public abstract boolean onDrawableTouch(final MotionEvent event);

   @Override
   public boolean onTouch(View v, MotionEvent event)
   {
      //On first event acquire drawable resource
      if (drawable == null)
      {
         // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right
         // drawable; it is cached after the first lookup.
         final Drawable[] x = view.getCompoundDrawables();
         if (x != null && x.length == 4)
            drawable = x[2];
      }

      //If still null, pass-away
      if (drawable == null)
         return false;

      //If its any OTHER action than down, pass away
      if (event.getAction() != MotionEvent.ACTION_DOWN)
         return false;

      //If there is no drawable, pass away
      if (drawable == null)
         return false;

      //We have the drawable, if its within the drawable bounds, trigger callback.
      final int x = (int) event.getX();
      final int y = (int) event.getY();
      final Rect bounds = drawable.getBounds();

      //not in x
      if (x < v.getWidth() - bounds.width() - fuzz || x > v.getWidth() - v.getPaddingRight() + fuzz)
         return false;

      //not in y
      if (y < v.getPaddingTop() - fuzz || y > v.getHeight() - v.getPaddingBottom() + fuzz)
         return false;

      return onDrawableTouch(event);
   }
}
