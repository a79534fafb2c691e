/*
 * Soft-keyboard helpers built on InputMethodManager, plus two shared size constants. Each helper
 * does nothing for a null view or when the service is unavailable.
 */
package com.ralvolio.UCMobile.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class UiRef
{
   public static final int Padding = 10;
   public static final int StdItemHeight = 55;

   public static void hideKeyboard(View view)
   {
      if (view == null)
         return;
      InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      // The keyboard is hidden for the window the view belongs to, found through the view's window
      // token.
      if (imm != null)
         imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
   }

   public static void restartEdit(View newFocus)
   {
      if (newFocus == null)
         return;
      InputMethodManager manager = (InputMethodManager) newFocus.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (manager != null)
         manager.restartInput(newFocus);
   }

   public static void startEdit(View v)
   {
      if (v == null)
         return;

      InputMethodManager mgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (mgr != null)
      {
         // Both results are only printed to standard output, so callers cannot tell whether the
         // keyboard appeared.
         boolean isShown = mgr.showSoftInput(v, 0);
         boolean isActive = mgr.isActive(v);

         System.out.println("Keyboard show successful: " + isShown + ", active: " + isActive);
      }
   }
}
