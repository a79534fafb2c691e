/*
 * LinearLayout subclass adding only a context constructor.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.widget.LinearLayout;

class UcLinearLayout extends LinearLayout
{
	public UcLinearLayout(Context context)
	{
		super(context);
	}
}
