/*
 * Private constructor limits the class to the single static message instance.
 */
package com.ralvolio.UCMobile.messages;

public class MessageUiStackPop extends Message {
	public static final MessageUiStackPop message = new MessageUiStackPop();
	private MessageUiStackPop() {
	}
}
