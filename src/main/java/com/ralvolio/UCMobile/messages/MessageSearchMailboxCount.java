/*
 * Search event carrying a long count, public and set by the constructor.
 */
package com.ralvolio.UCMobile.messages;

public class MessageSearchMailboxCount extends MessageSearchMailbox {
	public long count;
	
	public MessageSearchMailboxCount(long count) {
		this.count = count;
	}
}
