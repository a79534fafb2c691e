package com.ralvolio.UCMobile.messages;

public class MessageExternalAction extends Message {
	// not a very clean name, change maybe
}
