package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ucobjects.UCGroup;

public final class MessageGroupRenamed extends Message {
	public long groupId;
	public String newName;
	public UCGroup group;	// FEATURE/FIXME: remove, set name instead of overwriting entire object
	
	/**
	 * groupId and newName are stored apart from group, so they need not match it.
	 */
	public MessageGroupRenamed(long groupId, String newName, UCGroup group) {
		this.groupId = groupId;
		this.newName = newName;
		this.group = group;
	}
}
