/*
 * Parses a typing event from a message map: CMD equal to LANMSGTYPESTARTED sets isTyping, and any
 * other CMD clears it.
 */
package com.ralvolio.UCMobile.ucobjects;

public class UCLanMsgTypingNotification {
	
	public boolean isTyping;
	public String mailbox;
	public String firstName;
	public String lastName;
	
	public UCLanMsgTypingNotification(Map m) {
		isTyping = m.Get("CMD").equals("LANMSGTYPESTARTED");
		mailbox = m.Get("MBXFROM");
		firstName = m.Get("FNAME");
		lastName = m.Get("LNAME");
	}
	public String getMailboxDisplayString() {
		return mailbox + ": " + firstName + " " + lastName;
	}
	/**
	 * Uses the mailbox only when both names are empty.
	 */
	public String getMailboxName() {
		if (firstName.length() + lastName.length() > 0) {
			return firstName + " " + lastName;
		}
		return mailbox;
	}

}
