/*
 * Parses an alarm notification whose DATA field is alarm;text;mailboxId, split on ';' in that
 * order.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.sys.StringExt;

public class UCNotification {
	public long mailboxId;
	public int alarm;
	public String notificationText;
	public UCNotification(Map m) {
		String [] s = StringExt.Split(m.Get("DATA"), ';');	
		alarm = Integer.parseInt(s[0]);
		notificationText = s[1];
		mailboxId = Long.parseLong(s[2]);
	}

	boolean ShouldBeShown() {
		return true;
	}
}
