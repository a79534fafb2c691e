/*
 * Call event subtype that adds no state beyond the call.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.CallMan;

public class MessageCallUpdate extends MessageCall {
	public MessageCallUpdate(CallMan.Call c) {
		super(c);
	}
}
