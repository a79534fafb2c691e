/*
 * Adds a location id to a parsed phone, defaulting to 0 when the map has no LOCATIONID key.
 */
package com.ralvolio.UCMobile.ucobjects;

public class UCLocationPhone extends UCPhone {

	long LocationId;

	public UCLocationPhone(Map tmp) {
		super(tmp);
		if (tmp.Exists("LOCATIONID")) {
			LocationId = Long.parseLong(tmp.Get("LOCATIONID"));
		} else {
			LocationId = 0;
		}

	}

}
