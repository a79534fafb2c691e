package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.chats.Conversation;

/**
 * The conversation field is package-private, so only this package can read it.
 */
abstract public class MessageConversation extends Message {
	// TODO: verify if it should support Conversation = null
	Conversation conversation;
	
	protected MessageConversation(Conversation conversation)
	{
		this.conversation = conversation;
	}
}
