/*
 * Abstract base for call events, holding the affected CallMan.Call publicly.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.CallMan;

abstract public class MessageCall extends Message {
	public CallMan.Call call;
	
	public MessageCall(CallMan.Call c) {
		call = c;
	}
}
