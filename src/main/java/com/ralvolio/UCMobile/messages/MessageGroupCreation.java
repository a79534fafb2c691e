/*
 * Event carrying the created UCGroup object as a public, reassignable field.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ucobjects.UCGroup;

public class MessageGroupCreation extends Message {
	public UCGroup group;

	public MessageGroupCreation(UCGroup group) {
		this.group = group;
	}
}
