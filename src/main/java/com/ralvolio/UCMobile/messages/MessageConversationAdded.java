/*
 * Conversation event subtype that only passes its Conversation to MessageConversation.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.chats.Conversation;

public final class MessageConversationAdded extends MessageConversation {
	public MessageConversationAdded(Conversation c) {
		super(c);
	}
}
