/*
 * Keeps the live state of one directory contact: mailbox, names, location, availability, phone and
 * login status, and smart-call endpoints. Incoming changes are written in place by LoadFromLSCh,
 * by Apply from another instance, or by UCLocationNotification.apply. The name getters pick
 * display text from whichever of first name, last name and mailbox is non-empty.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.smartcalls.SmartCalls;

import java.util.Vector;

public class UCContactRuntime {
	public long Company;
	public long MailboxID;
	public String Mailbox;
	public long LocationID;
	public String LocationName;
	public int LocationType;
	public int PhoneStatus;
	public boolean LoggedIn;
	public boolean Availability;
	public boolean SMS;
	public String FirstName;
	public String LastName;
	public int DeskTopAccess;
	public boolean AllowLantalk;
	public boolean HideOnSendList;
	
	public Vector <SmartCalls.UcSmartCallEndpoint> smartCallEndpoints;
	public long smartCallEndpointsRevision;
	
	public boolean OnThePhone() {
		return PhoneStatus == UCConst.PHONESTA_OFFHOOK || PhoneStatus == UCConst.PHONESTA_BUSY;
	}
	/**
	 * True only when some endpoint advertises the OpenTok audio capability key; a null endpoint
	 * list means no smart call is possible.
	 */
	public boolean canSmartCall() {
		if (smartCallEndpoints == null) {
			return false;
		}
		for (int i=0; i<smartCallEndpoints.size(); i++) {
			if (smartCallEndpoints.get(i).capabilities.containsKey(SmartCalls.SMARTPOINT_CAP_OPENTOK_AUDIO))
				return true;
		}
		return false;
	}
	public boolean CanLanTalk() {
		return LoggedIn || SMS;
	}

	/**
	 * Returns an empty string when only the last name is set, and "?" when neither name is set;
	 * getLastName mirrors this.
	 */
	public String getFirstName() {
		if (FirstName.length() > 0) {
			return FirstName;
		} else if (LastName.length() > 0) {
			return "";
		}
		return "?";
	}
	/**
	 * Joins both names when both are set, and falls back to the mailbox when both are empty.
	 */
	public String getFullName() {
		if (FirstName.length() > 0 && LastName.length() > 0) {
			return FirstName + " " + LastName;
		} else if (FirstName.length() > 0) {
			return FirstName;
		} else if (LastName.length() > 0) {
			return LastName;
		}
		return Mailbox;
	}
	public String getLastName() {
		if (LastName.length() > 0) {
			return LastName;
		} else if (FirstName.length() > 0) {
			return "";
		}
		return "?";
	}
	public String getFriendlyName() {
		if (FirstName.length() > 0) {
			return FirstName;
		} else if (LastName.length() > 0) {
			return LastName;
		}
		return Mailbox;
	}
	public String toString() {
		return getFullName();
	}

	/**
	 * Strings start empty rather than null because the name getters call length() on them.
	 */
	public UCContactRuntime() {
		Company = 0;
		Mailbox = "";
		FirstName = "";
		LastName = "";
		LocationName = "";
		smartCallEndpoints = null;
		smartCallEndpointsRevision = 0;
	}

	void LoadFromLSCh(UCLoginStatusChange lsch) {
		LoggedIn = lsch.loggedIn;
		LastName = lsch.lastName;
		FirstName = lsch.firstName;
	}
	/**
	 * Copies this instance's fields into another one, leaving the target's Company, smart-call
	 * endpoint list and revision unchanged.
	 */
	public void Apply(UCContactRuntime to) {
		to.MailboxID = MailboxID;
		to.Mailbox = Mailbox;
		to.FirstName = FirstName;
		to.LastName = LastName;
		to.LocationID = LocationID;
		to.LocationName = LocationName;
		to.LocationType = LocationType;
		to.Availability = Availability;
		to.PhoneStatus = PhoneStatus;
		to.SMS = SMS;
		to.LoggedIn = LoggedIn;
		to.DeskTopAccess = DeskTopAccess;
		to.AllowLantalk = AllowLantalk;
		to.HideOnSendList = HideOnSendList;
	}
}
