/*
 * groupId is package-private, so only code in this package can read it.
 */
package com.ralvolio.UCMobile.messages;

public final class MessageGroupRemoved extends Message {
	long groupId;
	
	public MessageGroupRemoved(long newGroupId) {
		this.groupId = newGroupId;
	}
}
