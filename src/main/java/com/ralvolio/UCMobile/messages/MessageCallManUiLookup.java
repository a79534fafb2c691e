/*
 * Event with a public ScrCallMan screen field that starts null and any handler may set.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ScrCallMan;

public class MessageCallManUiLookup extends Message {
	public ScrCallMan screen = null;
}
