/*
 * Call event subtype that only forwards its call to MessageCall.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.CallMan;

public class MessageCallRemoved extends MessageCall {
	public MessageCallRemoved(CallMan.Call c) {
		super(c);
	}
}
