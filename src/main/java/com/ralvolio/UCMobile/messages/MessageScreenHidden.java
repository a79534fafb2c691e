/*
 * Only the static message instance exists, since the constructor is private.
 */
package com.ralvolio.UCMobile.messages;

public class MessageScreenHidden extends Message {
	public static final MessageScreenHidden message = new MessageScreenHidden();
	private MessageScreenHidden() {;}
}
