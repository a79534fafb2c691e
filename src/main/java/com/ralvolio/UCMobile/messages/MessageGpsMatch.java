/*
 * Carries two location definitions, previous and current, fixed at construction; either may be
 * null, as nothing here checks them.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.Cfg;

public class MessageGpsMatch extends Message {
	public final Cfg.LocationDefinition previous;
	public final Cfg.LocationDefinition current;
	
	public MessageGpsMatch(Cfg.LocationDefinition previous, Cfg.LocationDefinition current) {
		this.previous = previous;
		this.current = current;
	}
}
