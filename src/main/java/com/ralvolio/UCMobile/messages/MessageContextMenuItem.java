/*
 * Wraps an Android MenuItem; consumed starts false and is a public flag separate from
 * Message.handled.
 */
package com.ralvolio.UCMobile.messages;

import android.view.MenuItem;

public final class MessageContextMenuItem extends Message {
	public boolean consumed = false;	// TODO: check how independent messages are...
	public MenuItem menuItem;
	
	public MessageContextMenuItem(MenuItem contextMenuItem)	{
		menuItem = contextMenuItem;
	}
	
}
