/*
 * Event carrying one UCContactRuntime mailbox in a public field set by the constructor.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

public final class MessageMailboxChanged extends Message {
	public UCContactRuntime mailbox;
	
	public MessageMailboxChanged(UCContactRuntime mailbox) {
		this.mailbox = mailbox;
	}
}
