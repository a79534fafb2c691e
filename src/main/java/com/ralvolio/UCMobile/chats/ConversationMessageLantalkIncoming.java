/*
 * Incoming mailbox message. It adds nothing, so outgoing keeps the base default of false.
 */
package com.ralvolio.UCMobile.chats;

import com.ralvolio.UCMobile.Rt;

public class ConversationMessageLantalkIncoming extends ConversationMessageLantalk {
    public ConversationMessageLantalkIncoming(Rt rt) {
        super(rt);
    }
}
