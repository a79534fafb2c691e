package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.Cfg;

public class MessageLocationDefinitionUpdate extends Message {
	public Cfg.LocationDefinition location;	// FIXME: can remove location here, as it's within Cfg class
	public boolean deleted;
	
	// ctor
	public MessageLocationDefinitionUpdate() {
	}
	public MessageLocationDefinitionUpdate(Cfg.LocationDefinition l, boolean deleted) {
		this.location = l;
		this.deleted = deleted;
	}
}
