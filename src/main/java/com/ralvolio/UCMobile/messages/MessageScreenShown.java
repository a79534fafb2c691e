/*
 * Only the static message instance exists, as the constructor is private.
 */
package com.ralvolio.UCMobile.messages;

public class MessageScreenShown extends Message {
	public static final MessageScreenShown message = new MessageScreenShown();
	private MessageScreenShown() {;}
}
