/*
 * ImageButton subclass adding only a context constructor.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.widget.ImageButton;

class UcImageButton extends ImageButton
{
	public UcImageButton(Context context)
	{
		super(context);
	}

}
