/*
 * Lookup event keyed either by mailbox number or by Conversation, with a public screen slot; both
 * create overloads share one static cache, so a lookup of the other kind replaces it.
 */
package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.chats.Conversation;

public class MessageConversationUiLookup extends Message {
	public String		mailboxNo = null;		// null when looking by conversation
	public Conversation conversation = null;	// null when looking by mailbox
	public UCScreen screen = null;
	
	private MessageConversationUiLookup(Conversation c) {
		conversation = c;
	}
	
	private MessageConversationUiLookup(String no) {
		mailboxNo = no;
	}
	
	// cache
	private static MessageConversationUiLookup cache = null;
	
	public static MessageConversationUiLookup create(String no)
	{
		// Calls equals on no, so no must be non-null once the cache is set.
		if(cache != null && no.equals(cache.mailboxNo)) return cache;
		cache = new MessageConversationUiLookup(no);
		return cache;
	}

	public static MessageConversationUiLookup create(Conversation c)
	{
		// Matches by identity; a reused instance keeps any screen and handled values set earlier.
		if(cache != null && c == cache.conversation) return cache;
		cache = new MessageConversationUiLookup(c);
		return cache;
	}

	
}
