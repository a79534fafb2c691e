/*
 * Holds one call-log entry and formats it for display: the date text, the call length, and a
 * one-line summary whose unit words come from the resource context. Date is a compact digit string
 * read by fixed positions: year, month, day, hour, minute, then optional seconds.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.UCMobileRC;

import java.util.Calendar;

public class UCCallHistory {
	protected UCMobileRC rc;
	
    public long CallId;
	public String Number;
	public String CallerId;
	public long Duration;
	public String Date;
	public boolean Incoming;
	public boolean Missed;
	
	public UCCallHistory(UCMobileRC rc) {
		super();
		this.rc = rc;
	}

	/**
	 * Only incoming calls count as missed, so an outgoing call with Missed set returns false.
	 */
	public boolean IsMissed() {
		return Incoming && Missed;
	}
	
	/**
	 * Rearranges Date by position into month, day and year separated by backslashes, then
	 * hour:minute. Seconds are added only when Date is longer than 12 characters. A Date shorter
	 * than 12 characters throws StringIndexOutOfBoundsException.
	 */
	public String getDate() {
		final StringBuffer retval = new StringBuffer();
		retval.append(Date.substring(4, 6));
		retval.append('\\');
		retval.append(Date.substring(6, 8));
		retval.append('\\');
		retval.append(Date.substring(0, 4));
		retval.append(' ');
		retval.append(Date.substring(8, 10));
		retval.append(':');
		retval.append(Date.substring(10, 12));
		if (Date.length() > 12) {
			retval.append(':');
			retval.append(Date.substring(12, 14));
		}
		return retval.toString();
	}

	/**
	 * Example: Duration 3725 gives sec 5, minW 62, min 2 and hours 1, so the result is "1:02:05".
	 * Minutes are padded only when hours are shown, so 125 gives "2:05".
	 */
	public String getDuration() {
		long sec = Duration % 60; // 0 <= sec <= 59
		long minW = (Duration - sec) / 60; // total minutes
		long min = minW % 60; // 0 <= min <= 59
		long hours = (minW - min) / 60;
		String sSec = String.valueOf(sec);
		if (sec < 10) {
			sSec = "0" + sSec;
		}
		String sMin = String.valueOf(min);
		if (hours > 0) {
			if (min < 10) {
				sMin = "0" + sMin;
			}
			return String.valueOf(hours) + ":" + sMin + ":" + sSec;
		}
		return sMin + ":" + sSec;
	}
	
	public String FriendlyDescription() {
		return CallerId.length() > 0 ? CallerId : Number;
	}

	public String toString() {
		Calendar cal = Calendar.getInstance();
		Integer curYear = cal.get(Calendar.YEAR);
		Integer curMonth = cal.get(Calendar.MONTH);
		String year = Date.substring(0, 4);
		String month = Date.substring(4, 6);
		String day = Date.substring(6, 8);
		String time = Date.substring(8, 10);
		String minute = Date.substring(10, 12);
		boolean longDate = false;
		if (Integer.parseInt(year) != curYear) {
			if ((Integer.parseInt(year) == (curYear - 1))
					&& (Integer.parseInt(month) > curMonth)) {
				longDate = false;
			} else {
				longDate = true;
			}
		}
		// When longDate is false, the day follows the month; otherwise "<<" takes the place of the
		// day.
		String retval =  month + (longDate ? "<<" : day) + " " + time + ":"
				+ minute + ", ";
		if (IsMissed()) {
			retval += rc.str(R.string.IDS_MISSED) + ", ";
		} else if (Duration <= 99) {
			// sec
			retval += Long.valueOf(Duration).toString() + rc.str(R.string.IDS_SIGN_SECOND) + ", ";
		} else {
			// Adding 30 before dividing rounds to the nearest unit. For example, 150 s gives 3
			// min, and 6000 s gives 100 min, which becomes (100+30)/60 = 2 hours.
			long min = (Duration + 30) / 60;
			if (min <= 99) {
				retval += Long.valueOf(min).toString() + rc.str(R.string.IDS_SIGN_MINUTE) + ", ";
			} else {
				long hour = (min + 30) / 60;
				retval += Long.valueOf(hour).toString() + rc.str(R.string.IDS_SIGN_HOUR) + ", ";
			}
		}
		return retval += CallerId.length() > 0 ? CallerId : Number; 
	}
}
