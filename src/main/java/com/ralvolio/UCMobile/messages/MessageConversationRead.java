/*
 * Conversation-read event built through create, which hands back the last instance when given the
 * same Conversation by identity and otherwise replaces the static cache.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.chats.Conversation;

public final class MessageConversationRead extends MessageConversation {
	
	protected static MessageConversationRead cache = null;
	
	private MessageConversationRead(Conversation c) {
		super(c);
	}

	public static MessageConversationRead create(Conversation c) {
		if(cache != null && cache.conversation == c) {
			return cache;
		}
		cache = new MessageConversationRead(c);
		return cache;
	}
}
