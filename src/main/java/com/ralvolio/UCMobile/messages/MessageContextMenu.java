package com.ralvolio.UCMobile.messages;

import android.view.ContextMenu;
import android.view.View;

/**
 * Sent to the top screen when a context menu is being built for one of its views.
 */
public final class MessageContextMenu extends Message {
	public ContextMenu menu;
	public View v;
	public ContextMenu.ContextMenuInfo menuInfo;
	
	public MessageContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		this.menu = menu;
		this.v = v;
		this.menuInfo = menuInfo;
	}
}
