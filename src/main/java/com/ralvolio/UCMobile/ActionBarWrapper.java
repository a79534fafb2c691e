/*
 * Sets a subtitle on an activity's action bar, switches it to standard navigation and shows it;
 * any other object, or an activity without a bar, is ignored.
 */
package com.ralvolio.UCMobile;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarWrapper {
	public void checkApplyActionBar(Object o, String subTitle) {
		if (o instanceof Activity) {
			ActionBar bar = ((Activity)o).getActionBar();
			if (bar != null) {
				bar.setSubtitle(subTitle);
				bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				bar.show();
			}
		}
	}
}
