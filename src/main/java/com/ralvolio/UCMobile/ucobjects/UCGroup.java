/*
 * Describes a contact group parsed from an id;number;name;notify record, and carries UI flags for
 * pinned and expanded state.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.sys.StringExt;

public class UCGroup {

	public String Name;
	public boolean Notification;
	public long Id;
	public boolean Pinned = false;
	public boolean Expanded = true;
	public String Number;
	private long NumberAsLng = 0L;

	/**
	 * Parses Number lazily and caches it; 0 doubles as "not parsed", so an unparsable or zero
	 * number is retried on each call.
	 */
	public long getNumber() {
		if (NumberAsLng == 0l) {
			if (Number != null && Number.length() > 0) {
				try {
					NumberAsLng = Long.parseLong(Number);
				} catch (Exception e) {
					// can do nothing
				}
			}
		}
		return NumberAsLng;
	}

	public UCGroup(String s) {
		String[] m = StringExt.Split(s, ';');
		Id = Long.parseLong(m[0]);
		Number = m[1];
		Name = m[2];
		Notification = m[3].compareTo("0") != 0;
	}

	public UCGroup() {
	}

	public String groupName() {
		return "" + Number + ":" + Name;
	}

}
