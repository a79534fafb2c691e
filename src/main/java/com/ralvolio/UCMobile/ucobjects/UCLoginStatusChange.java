/*
 * Parses a contact's login or logout event from a message map; UCContactRuntime.LoadFromLSCh
 * copies its login flag and names. Any nonzero LOGGEDIN counts as logged in.
 */
package com.ralvolio.UCMobile.ucobjects;

public class UCLoginStatusChange {
	public long company;
	public long contactId;
	public boolean loggedIn;
	public String mailbox;
	public String firstName;
	public String lastName;

	public UCLoginStatusChange(Map m) {
		company = Long.parseLong(m.Get("CPY"));
		contactId = Long.parseLong(m.Get("CONTACTID"));
		loggedIn = Long.parseLong(m.Get("LOGGEDIN")) != 0;
		mailbox = m.Get("MBX");
		firstName = m.Get("FNAME");
		lastName = m.Get("LNAME");
	}

	public String getMailboxDisplayString() {
		return mailbox + ": " + firstName + " " + lastName;
	}

	/**
	 * Falls back to the mailbox only when both names are empty.
	 */
	public String getMailboxName() {
		if (firstName.length() + lastName.length() > 0) {
			return firstName + " " + lastName;
		}
		return mailbox;
	}

}
