/*
 * Singleton holder of the current language index; setLanguage parses the lang_index resource and
 * stores it in langDetected only when it lies in 0 to 10.
 */
package com.ralvolio.UCMobile;

import android.content.res.Resources;

import com.jaltatia.ilinkpro.R;

final public class UCMobileRC extends UCMobileRCBase
{
	public int langCurrent = 0;
	
	// Singleton
	private UCMobileRC() {}
	final static public UCMobileRC instance = new UCMobileRC();

	static public void setLanguage(Resources r)
	{
		if (r == null) return;
		
		String iString = r.getString(R.string.lang_index);
		if (iString == null) return;
		else
		{
			// A non-numeric resource makes this throw NumberFormatException.
			int i = Integer.valueOf(iString);
			if ( (i >= 0) && (i < 11) ) {
				langDetected = i;
			}
		}
	}
}
