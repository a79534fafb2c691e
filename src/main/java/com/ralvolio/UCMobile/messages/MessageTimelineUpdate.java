/*
 * Offers a shared static instance, though the default public constructor still permits others.
 */
package com.ralvolio.UCMobile.messages;

public class MessageTimelineUpdate extends Message {
	public static final MessageTimelineUpdate message = new MessageTimelineUpdate();
}
