/*
 * Event wrapping an Android Menu; the nested MessageOptionMenuShow is a separate event whose
 * hideMenu flag starts false.
 */
package com.ralvolio.UCMobile.messages;

import android.view.Menu;

public final class MessageOptionMenu extends Message {
	
	public static final class MessageOptionMenuShow extends Message {
		public boolean hideMenu = false;
	}
	
	public Menu menu;
	
	public MessageOptionMenu(Menu menu) {
		this.menu = menu;
	}
}
