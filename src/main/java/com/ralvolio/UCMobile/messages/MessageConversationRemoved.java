/*
 * Conversation event subtype that only forwards its Conversation to MessageConversation.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.chats.Conversation;

public final class MessageConversationRemoved extends MessageConversation {
	public MessageConversationRemoved(Conversation c) {
		super(c);
	}
}
