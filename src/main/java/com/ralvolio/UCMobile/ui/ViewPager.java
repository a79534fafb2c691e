package com.ralvolio.UCMobile.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.UCScreen;

/**
 * Swipe pager over the bound screen and its left and right neighbours. When a swipe settles on a
 * neighbour, the callback is told which screen is shown; it is expected to call recharge again.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager
{
   public interface Callback
   {
      void afterScroll(ViewPager caller, int iScreen, UCScreen currentScreen);
   }

   private final ActivityMain activity;
   private final Callback callback;
   /**
    * Left, center and right screen of the last recharge; left and right may be null.
    */
   private UCScreen[] screens = new UCScreen[3];
   private UCScreen[] pages = new UCScreen[0];
   private int centerPage = 0;
   private int scrollState = SCROLL_STATE_IDLE;
   private final Handler handler = new Handler(Looper.getMainLooper());

   public ViewPager(ActivityMain activity, Callback callback)
   {
      super(activity);
      this.activity = activity;
      this.callback = callback;
      addOnPageChangeListener(new SimpleOnPageChangeListener()
      {
         @Override
         public void onPageScrollStateChanged(int state)
         {
            scrollState = state;
            if (state == SCROLL_STATE_IDLE)
            {
               pageSettled(getCurrentItem());
            }
         }

         @Override
         public void onPageSelected(int position)
         {
            // A page set without animation settles at once; a swipe settles when the scroll ends.
            if (scrollState == SCROLL_STATE_IDLE)
            {
               pageSettled(position);
            }
         }
      });
   }

   private void pageSettled(final int iPage)
   {
      if (iPage == centerPage || iPage < 0 || iPage >= pages.length) return;
      final UCScreen shown = pages[iPage];
      // Posted, so the pager finishes its own scroll handling before the pages are replaced.
      handler.post(new Runnable()
      {
         @Override
         public void run()
         {
            if (iPage >= pages.length || pages[iPage] != shown || iPage == centerPage) return;
            for (int i = 0; i < screens.length; i++)
            {
               if (screens[i] == shown)
               {
                  callback.afterScroll(ViewPager.this, i, shown);
                  return;
               }
            }
         }
      });
   }

   /**
    * The screens of the last recharge: left, center, right; entries may be null.
    */
   public UCScreen[] getScreens()
   {
      return screens.clone();
   }

   /**
    * Shows center without animation, with left and right (either may be null) beside it.
    */
   public void recharge(UCScreen left, UCScreen center, UCScreen right)
   {
      screens = new UCScreen[] { left, center, right };
      int count = (left != null ? 1 : 0) + 1 + (right != null ? 1 : 0);
      pages = new UCScreen[count];
      int i = 0;
      if (left != null) pages[i++] = left;
      centerPage = i;
      pages[i++] = center;
      if (right != null) pages[i++] = right;

      // A new adapter drops every old page view before the new ones are added.
      setAdapter(new Adapter(pages));
      setCurrentItem(centerPage, false);
   }

   private class Adapter extends PagerAdapter
   {
      private final UCScreen[] adapterPages;

      Adapter(UCScreen[] adapterPages)
      {
         this.adapterPages = adapterPages;
      }

      @Override
      public int getCount()
      {
         return adapterPages.length;
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position)
      {
         View view = adapterPages[position].getView(activity).asView();
         ViewParent parent = view.getParent();
         if (parent instanceof ViewGroup)
         {
            ((ViewGroup) parent).removeView(view);
         }
         container.addView(view);
         return view;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object)
      {
         View view = (View) object;
         if (view.getParent() == container)
         {
            container.removeView(view);
         }
      }

      @Override
      public boolean isViewFromObject(View view, Object object)
      {
         return view == object;
      }
   }
}
