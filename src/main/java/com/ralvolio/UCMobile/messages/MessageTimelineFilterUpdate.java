/*
 * Event carrying a filter typed as Object, so receivers must cast it.
 */
package com.ralvolio.UCMobile.messages;

public class MessageTimelineFilterUpdate extends Message {
	public Object filter;
	
	public MessageTimelineFilterUpdate(Object filter) {
		this.filter = filter;
	}
}
