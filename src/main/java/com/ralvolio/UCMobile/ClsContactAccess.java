/*
 * Base for contact sources built on a ContentResolver. Subclasses run a query with a constraint,
 * move to a position within the results, and switch between a phones view and a contacts view.
 * They also report the current entry's number, phone type and contact name.
 */
package com.ralvolio.UCMobile;

import android.content.ContentResolver;

public abstract class ClsContactAccess {

	protected ContentResolver  contentResolver;
	
	public ClsContactAccess( ContentResolver  contentResolver)
	{
		this.contentResolver = contentResolver;
	}
	
	public abstract void queryContacts(String constraint);
	
	public abstract boolean moveToPosition(int position);
	
	public abstract String getPhoneNumber();
	
	public abstract int getCount();
	
	public abstract boolean inPhonesView();
	
	public abstract void switchToPhonesView();
	public abstract void switchToContactsView();
	
	public abstract void phoneRefreshType();
	public abstract boolean phoneIsFaxNumber();
	public abstract boolean phoneIsHomeNumber();
	public abstract boolean phoneIsMobileNumber();
	public abstract boolean phoneIsWorkNumber();
	public abstract String contactGetName();
}
