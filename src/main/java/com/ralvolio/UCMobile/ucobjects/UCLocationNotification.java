/*
 * Carries one contact's location change parsed from a message map and writes it onto the matching
 * contact runtime; an AVAILABLE of "0" means available.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.UCMobileRC;

public class UCLocationNotification {

	public long mailboxId;
	public boolean available;
	public int locationType;
	public long locationId;
	public String locationName;
	public String data;

	public UCLocationNotification(Map m, UCMobileRC rc) {

		mailboxId = Long.parseLong(m.Get("CONTACTID"));
		available = m.Get("AVAILABLE").equals("0");
		locationType = Integer.parseInt(m.Get("LOCATIONTYPE"));
		locationId = Long.parseLong(m.Get("LOCATIONID"));
		locationName = UCLocation.TranslateLocation(locationType, m.Get("LOCATIONNAME"), rc);
		data = m.Get("DATA");
	}
	/**
	 * Returns false and changes nothing unless the contact's MailboxID equals CONTACTID; on a
	 * match it sets location type, name, id and availability.
	 */
	public boolean apply(UCContactRuntime u) {
		if (u.MailboxID != mailboxId) {
			return false;
		}
		u.LocationType = locationType;
		u.LocationName = locationName;
		u.LocationID = locationId;
		u.Availability = available;
		return true;
	}
}
