/*
 * Single shared instance, since the private constructor allows only the shared field.
 */
package com.ralvolio.UCMobile.messages;

public class MessageDropFocus extends Message {
	
	private MessageDropFocus() {;}
	
	public static final MessageDropFocus shared = new MessageDropFocus();
}
