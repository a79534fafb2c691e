/*
 * Static helpers for views: shared colour constants, drawing a view into a bitmap, matching view
 * tags and formatting a clock time. A tag is read as a string of space-separated tokens, each a
 * bare name or name=value. hasTag and getTagValue inspect one view, getViewsByTag walks a whole
 * view tree, and setVisibilityByTag applies a visibility to each match.
 */
package com.ralvolio.UCMobile.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;

public class Ui
{
   //////////////////////////////////////////////////
   // color handling
   //////////////////////////////////////////////////
   public static final float[] colors = new float[]
                       {
                                210, 0, 120, 60, 300, 30, 180, 240, 330, 270
                       };

   public static final int[] colorsSimple = new int[]
                       {
                                0xff007fff, /*blue*/
                                0xffff0000 /*red*/,
                                0xff00FF00 /*green*/,
                                0xffffff00 /*yellow*/,
                                0xffff00ff,
                                0xffff7f00,
                                0xff00ffff,
                                0xff0000ff,
                                0xffff007f,
                                0xff8f00ff
                       };
   //////////////////////////////////////////////////
   // END color handling
   //////////////////////////////////////////////////

   public static final int COLOR_RED = 0xFFff0000; //-65536;
   public static final int COLOR_ORANGE = 0xFFFF8000; //-32768;
   public static final int COLOR_GREEN = 0xFF00FF00; //-16711936;
   public static final int COLOR_GRAY = 0xFF888888; //-7829368

   public static final int COLOR_CELL_GRAY = Color.argb(255, 230, 230, 230);
   public static final int COLOR_CELL_WHITE = 0xFFFFFFFF; //-1

   public static Bitmap renderView(View v, int width, int height)
   {
      // The view must already have layout params, which are overwritten with the target size.
      v.getLayoutParams().width = width;
      v.getLayoutParams().height = height;

      v.setDrawingCacheEnabled(true);
      //enable buffering for the layout

      v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
      // Measuring with EXACTLY specs and laying out at the origin fix the view at width by height
      // before its drawing cache is built.
      v.layout(0, 0, width, height);
      v.buildDrawingCache();

      Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
      v.setDrawingCacheEnabled(false); // clear drawing cache
      return bmp;
   }

   public static Bitmap loadBitmapFromView(View v, int width, int height)
   {
      // An unmeasured view is drawn at its measured size. A measured view is drawn at its layout
      // params size, which must then hold positive pixel values for createBitmap.
      if (v.getMeasuredHeight() <= 0)
      {
         v.measure(width, height);
         Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
         Canvas c = new Canvas(b);
         v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
         v.draw(c);
         return b;
      }
      else
      {
         Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
         Canvas c = new Canvas(b);
         v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
         v.draw(c);
         return b;
      }
   }

   public static void setVisibilityByTag(View parent, Object tag, int visibility)
   {
      ArrayList<View> targets = getViewsByTag(parent, tag, null);
      for (int i = 0; i < targets.size(); i++)
      {
         View masterTarget = targets.get(i);
         masterTarget.setVisibility(visibility);
      }
   }

   public static String getTagValue(View child, String tag)
   {
      // Returns the value of the first token that starts with tag=. For example, tag "size" on a
      // view tagged "color=red size=2" gives "2". It returns null for a missing name, a non-string
      // tag or empty input.
      if (child == null)
         return null;
      if (tag == null)
         return null;
      if (tag.length() == 0)
         return null;

      Object ts = child.getTag();
      if (ts instanceof String)
      {
         // Tokens are split on single spaces and, unlike in hasTag, are not trimmed.
         String[] tags = ((String) ts).split(" ");
         tag = tag + "=";
         for (int i = 0; i < tags.length; i++)
         {
            String s = tags[i];
            if (s.startsWith(tag))
               return s.substring(tag.length());
         }
      }
      return null;
   }

   public static boolean hasTag(View child, String tag)
   {
      // True for a bare token or a name=value token; on a view tagged "color=red big", both "big"
      // and "color" match.
      if (child == null)
         return false;
      if (tag == null)
         return false;
      if (tag.length() == 0)
         return false;

      Object ts = child.getTag();
      if (ts instanceof String)
      {
         String[] tags = ((String) ts).split(" ");
         String tagvalue = tag + "=";
         for (int i = 0; i < tags.length; i++)
         {
            String s = tags[i].trim();
            if (s.equals(tag))
               return true;
            if (s.startsWith(tagvalue))
               return true;
         }
      }
      return false;
   }

   public static ArrayList<View> getViewsByTag(View parent, Object tag)
   {
      return getViewsByTag(parent, tag, null);
   }

   /**
    * A view matches when every non-empty filter is among its tag tokens. For example, filter "a b"
    * matches a view tagged "b a c" but not one tagged "a".
    */
   private static ArrayList<View> getViewsByTag(View parent, Object tag, ArrayList<View> target)
   {
      if (tag == null)
         return null;

      Object[] filters;
      boolean isMatch = false;
      boolean containes = false;

      // A String is split on spaces, an Object[] is used as it is, and any other object becomes
      // one filter compared with equals.
      if (tag instanceof String)
         filters = ((String) tag).split(" ");
      else if (tag instanceof Object[])
         filters = ((Object[]) tag);
      else
         filters = new Object[]{tag};

      if (target == null)
         target = new ArrayList<View>();

      Object rawParentTag = parent.getTag();
      Object[] parentTags;

      // A non-string tag, including null, becomes a single token, so a non-string filter is
      // compared with the whole tag.
      if (rawParentTag instanceof String)
         parentTags = ((String) rawParentTag).split(" ");
      else
         parentTags = new Object[]{rawParentTag};

      isMatch = false;

      for (int i = 0; i < filters.length; i++)
      {
         Object filter = filters[i];
         // A null filter makes the call return null instead of a list.
         if (filter == null)
            return null;

         // Empty tokens from doubled spaces are skipped. A tag made only of empty tokens never
         // matches, because isMatch stays false.
         if ((filter instanceof String) && ((String) filter).length() == 0)
         {
            continue;
         }

         containes = false;
         for (int j = 0; j < parentTags.length; j++)
         {
            if (filter.equals(parentTags[j]))
            {
               containes = true;
               break;
            }
         }
         if (!containes)
         {
            isMatch = false;
            break;
         }
         isMatch = true;
      }

      // Matches are collected in pre-order, each view before its descendants.
      if (isMatch)
         target.add(parent);

      if (parent instanceof ViewGroup)
      {
         ViewGroup parentGroup = (ViewGroup) parent;
         for (int i = 0; i < parentGroup.getChildCount(); i++)
         {
            // The filters, already split, and the shared list are passed down, so each child's
            // matches join the same result.
            getViewsByTag(parentGroup.getChildAt(i), filters, target);
         }
      }
      return target;
   }

   public static String formatTime(long ms, boolean twentyFourHour)
   {
      StringBuilder b = new StringBuilder(10);

      // Uses the default time zone. In 12-hour mode HOUR gives 0 at noon and midnight, which is
      // shown as 12; for example, 13:05 gives "01:05pm" and 00:30 gives "12:30am", while 24-hour
      // mode gives "13:05".
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(ms);
      int Hours = cal.get(twentyFourHour ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
      if (twentyFourHour == false && Hours == 0)
         Hours = 12;

      if (Hours < 10)
         b.append('0');
      b.append(Hours);

      b.append(':');

      int mins = cal.get(Calendar.MINUTE);
      if (mins < 10)
         b.append('0');
      b.append(mins);

      if (twentyFourHour == false)
      {
         boolean am = cal.get(Calendar.AM_PM) == Calendar.AM;
         b.append(am ? "am" : "pm");
      }

      return b.toString();
   }
}
