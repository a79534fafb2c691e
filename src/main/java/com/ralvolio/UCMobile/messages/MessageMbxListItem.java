/*
 * MessageMbxList subtype carrying one UCContactRuntime as mbx, set at construction.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

public final class MessageMbxListItem extends MessageMbxList {
	public UCContactRuntime mbx;
	
	public MessageMbxListItem(UCContactRuntime mbx) {
		this.mbx = mbx;
	}
}
