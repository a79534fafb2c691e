/*
 * Event pairing a group with a mailbox, both public and reassignable; the constructor stores them
 * as given without checks.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;

public final class MessageGroupMailboxAdded extends Message {
	public UCGroup group;
	public UCContactRuntime mailbox;
	public MessageGroupMailboxAdded(UCGroup group, UCContactRuntime mailbox) {
		this.group = group;
		this.mailbox = mailbox;
	}
}
