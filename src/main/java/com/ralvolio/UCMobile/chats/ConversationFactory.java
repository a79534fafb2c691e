/*
 * Finds or creates conversations in the runtime's shared conversations list, matched by mailbox
 * string, group id or broadcast destination type. Each lookup scans the list linearly. A newly
 * created conversation is appended, then announced to the UI stack with a conversation-added
 * message before being returned, so open screens can react to it.
 */
package com.ralvolio.UCMobile.chats;

import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.messages.MessageConversationAdded;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;

public abstract class ConversationFactory {
    private ConversationFactory() {
    }

    /**
     * Returns true as soon as any conversation has a positive unread count; an empty list gives
     * false.
     */
    public static boolean hasUnread(Rt rt) {
        for (int i = 0; i < rt.conversations.size(); i++)
            if (rt.conversations.get(i).unread > 0)
                return true;
        return false;
    }

    /**
     * Matches by mailbox string equality. When createIfNotExists is false, an unmatched mailbox
     * yields null instead of a new conversation.
     */
    public static Conversation get(Rt rt, UCContactRuntime mbx, boolean createIfNotExists) {
        if (mbx == null) return null;

        for (int i = 0; i < rt.conversations.size(); i++) {
            Conversation c = rt.conversations.get(i);
            ConversationDestinationMailbox mc = Convert.tryCast(c.dest, ConversationDestinationMailbox.class);
            if ((mc != null) && (mc.mbx.Mailbox.equals(mbx.Mailbox)))
                return c;
        }

        if (!createIfNotExists)
            return null;

        final ConversationDestinationMailbox mc = new ConversationDestinationMailbox(rt, mbx);
        final Conversation c = new Conversation(mc);
        rt.conversations.add(c);

        rt.uiStackSendMessage(new MessageConversationAdded(c));

        return c;
    }

    /**
     * Unlike the mailbox overload, a non-null group always yields a conversation, creating one
     * when no group id matches.
     */
    public static Conversation get(Rt rt, UCGroup grp) {
        if (grp == null) return null;

        for (int i = 0; i < rt.conversations.size(); i++) {
            Conversation c = rt.conversations.get(i);
            ConversationDestinationGroup bc = Convert.tryCast(c.dest, ConversationDestinationGroup.class);
            if ((bc != null) && (bc.group.Id == grp.Id))
                return c;
        }

        final ConversationDestinationGroup bc = new ConversationDestinationGroup(rt, grp);
        final Conversation c = new Conversation(bc);
        rt.conversations.add(c);

        rt.uiStackSendMessage(new MessageConversationAdded(c));

        return c;
    }

    /**
     * Returns the first broadcast conversation found; otherwise it creates one around the cached
     * broadcast destination.
     */
    public static Conversation getBroadcast(Rt rt) {
        for (int i = 0; i < rt.conversations.size(); i++)
            if (Convert.tryCast(rt.conversations.get(i).dest, ConversationDestinationBroadcast.class) != null)
                return rt.conversations.get(i);

        final ConversationDestinationBroadcast bc = ConversationDestinationBroadcast.create(rt);
        final Conversation c = new Conversation(bc);
        rt.conversations.add(c);

        rt.uiStackSendMessage(new MessageConversationAdded(c));

        return c;
    }
}
