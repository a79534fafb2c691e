/*
 * Horizontal LinearLayout that centers its children and keeps a minimum height of 27 pixels.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

class UcToolBar extends LinearLayout
{
	public UcToolBar(Context context)
	{
		super(context);
		this.setMinimumHeight(27);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER);
	}
}
