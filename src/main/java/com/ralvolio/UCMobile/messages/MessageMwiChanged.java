/*
 * Event carrying one immutable boolean, mwi, fixed at construction.
 */
package com.ralvolio.UCMobile.messages;

public final class MessageMwiChanged extends Message {
	private boolean mwi;
	
	public MessageMwiChanged(boolean mwi) {
		this.mwi = mwi;
	}
	
	public boolean getMwi() { return this.mwi; } 
}
