/*
 * Smart-call event built by create with an integer kind, then given an optional mailbox and call
 * through chained setters that each return this. The kind is one of the USM_SMARTCALL codes,
 * numbered 1 to 9.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.smartcalls.SmartCalls;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

public class MessageSmartCall extends Message {
	/**
	 * These codes are stored in message; nothing here checks that a value lies between 1 and 9.
	 */
	public static final int USM_SMARTCALL_CAPABILITY = 1;
	public static final int USM_SMARTCALL_CREATED = 2;
	public static final int USM_SMARTCALL_NEW_STATUS = 3;
	public static final int USM_SMARTCALL_CONNECTED = 4;
	public static final int USM_SMARTCALL_SUBSCRIBER_ADDED = 5;
	public static final int USM_SMARTCALL_SUBSCRIBER_REMOVED = 6;
	public static final int USM_SMARTCALL_STREAMING = 7;
	public static final int USM_SMARTCALL_NOT_STREAMING = 8;
	public static final int USM_SMARTCALL_GOT_STREAM = 9;

	
	public int message;
    public UCContactRuntime mailbox;
	public SmartCalls.UcSmartCall call;
	
	/**
	 * Example: create(USM_SMARTCALL_CONNECTED).setMailbox(m).setCall(c) yields message 4 with both
	 * references set; any setter left uncalled leaves its field null.
	 */
	public static MessageSmartCall create(int message) {
		MessageSmartCall m = new MessageSmartCall();
		m.message = message;
		return m;
	}

	public MessageSmartCall setMailbox(UCContactRuntime mailbox) {
		this.mailbox = mailbox;
		return this;
	}
	
	public MessageSmartCall setCall(SmartCalls.UcSmartCall call) {
		this.call = call;
		return this;
	}
}
