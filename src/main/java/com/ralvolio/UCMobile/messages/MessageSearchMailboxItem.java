/*
 * Search event carrying one UCContactRuntime result as item, set at construction.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

public class MessageSearchMailboxItem extends MessageSearchMailbox {
	public UCContactRuntime item;

	public MessageSearchMailboxItem(UCContactRuntime item) {
		this.item = item;
	}
}
