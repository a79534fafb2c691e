/*
 * Call event subtype that adds nothing beyond the call given to MessageCall.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.CallMan;

public class MessageCallAdded extends MessageCall {
	public MessageCallAdded(CallMan.Call c) {
		super(c);
	}
}
