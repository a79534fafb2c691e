/*
 * Conversation-updated event obtained through create, which reuses the cached instance for the
 * same Conversation by identity and otherwise replaces the static cache; a reused instance keeps
 * its handled flag.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.chats.Conversation;

public final class MessageConversationUpdated extends MessageConversation {
	private MessageConversationUpdated(Conversation c) {
		super(c);
	}

	
	// cache
	private static MessageConversationUpdated cache = null;
	
	public static MessageConversationUpdated create(Conversation c)
	{
		if(cache != null && cache.conversation == c) return cache;
		cache = new MessageConversationUpdated(c);
		return cache;
	}
}
