/*
 * Plain ScrollView subclass with only a context constructor.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.widget.ScrollView;

class ScrSelectMailbox extends ScrollView{

	public ScrSelectMailbox(Context context) {
		super(context);
		
	}	
}
