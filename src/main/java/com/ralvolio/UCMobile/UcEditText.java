/*
 * EditText subclass adding only a context constructor.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.widget.EditText;

class UcEditText extends EditText
{
	public UcEditText(Context context) {
		super(context);
	}
}
