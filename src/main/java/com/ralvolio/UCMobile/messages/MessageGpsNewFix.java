package com.ralvolio.UCMobile.messages;

public class MessageGpsNewFix extends Message {
	// has nothing, just fix is available
}
