/*
 * Base event type: each instance takes the next value of a static counter, which toString prints;
 * reset clears handled and returns the same instance.
 */
package com.ralvolio.UCMobile.messages;

public class Message {
	public boolean handled = false;
	private static long seq = 0;
	private long no = ++seq;
	
	
	public String toString() {
		return Long.toString(no);
	}

	public Message reset() {
		handled = false;
		return this;
	}
	
	protected Message() {}
	
	public static Message messageLowMemory = new Message();
}
