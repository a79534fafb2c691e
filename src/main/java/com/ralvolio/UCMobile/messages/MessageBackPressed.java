/*
 * Back-press event whose reset also clears the ignore flag before returning.
 */
package com.ralvolio.UCMobile.messages;

public final class MessageBackPressed extends Message {
	public boolean ignore = false;

	@Override
	public Message reset() {
		super.reset();
		ignore = false;
		return this;
	}
}
