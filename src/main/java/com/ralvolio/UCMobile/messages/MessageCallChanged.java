/*
 * Call event subtype that only passes its call to MessageCall.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.CallMan;

public class MessageCallChanged extends MessageCall {
	public MessageCallChanged(CallMan.Call c) {
		super(c);
	}
}
