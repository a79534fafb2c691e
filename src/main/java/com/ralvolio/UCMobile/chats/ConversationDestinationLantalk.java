/*
 * Abstract base for mailbox-style destinations that adds a per-chat userSwitchSms flag, starting
 * false.
 */
package com.ralvolio.UCMobile.chats;

import com.ralvolio.UCMobile.Rt;

abstract public class ConversationDestinationLantalk extends ConversationDestination {
    public boolean userSwitchSms = false;

    public ConversationDestinationLantalk(Rt rt) {
        super(rt);
    }
}
