/*
 * Immutable set of three counts, voice, fax and text, read through getters; the constructor takes
 * them in the order voice, fax, text.
 */
package com.ralvolio.UCMobile.messages;

public final class MessageMessageCountersChanged extends Message {

	private int voice;
	private int fax;
	private int text;
	
	public MessageMessageCountersChanged(int voice, int fax, int text) {
		this.voice = voice;
		this.fax = fax;
		this.text = text;
	}
	
	public int getFax() { return fax; }
	public int getVoice() { return voice; }
	public int getText() { return text; }
}
