/*
 * Event naming a group by its numeric id, held in a public mutable field.
 */
package com.ralvolio.UCMobile.messages;

public final class MessageGroupContactsPumped extends Message {
	public long groupId;
	
	public MessageGroupContactsPumped(long groupId) {
		this.groupId = groupId;
	}
}
