/*
 * Outgoing mailbox message that is marked outgoing at construction and carries a smsUsed flag,
 * starting false.
 */
package com.ralvolio.UCMobile.chats;

import com.ralvolio.UCMobile.Rt;

public class ConversationMessageLantalkOutgoing extends ConversationMessageLantalk {
    public boolean smsUsed;

    public ConversationMessageLantalkOutgoing(Rt rt) {
        super(rt);
        outgoing = true;
    }
}
