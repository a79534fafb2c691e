/*
 * A plain RelativeLayout that can be built only in code.
 */
package com.ralvolio.UCMobile.ui;

import android.content.Context;
import android.widget.RelativeLayout;

public class MainField extends RelativeLayout
{

   public MainField(Context context)
   {
      super(context);
   }
}
