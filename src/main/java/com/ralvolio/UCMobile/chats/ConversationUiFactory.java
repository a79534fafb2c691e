/*
 * Opens the chat screen for a conversation, a group, the broadcast chat, a mailbox or a
 * recent-list entry. Each path gets its conversation from ConversationFactory, then sends a lookup
 * message down the UI stack to find an existing chat screen. It pushes either that screen or a new
 * ScrNwChat, and failures end in a "can't create conversation" toast.
 */
package com.ralvolio.UCMobile.chats;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.messages.MessageConversationUiLookup;
import com.ralvolio.UCMobile.screens.ScrNwChat;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.umst.Umst;

import java.util.Vector;

public abstract class ConversationUiFactory {
    private ConversationUiFactory() {
    }

    /**
     * Tries the recent item in this order: stored mailbox id, broadcast marker, group id, then
     * bare mailbox number. A group id missing from the loaded groups, or a null group list, shows
     * the error toast. A number with no known mailbox is looked up asynchronously and this method
     * returns at once. The callback opens the chat only when exactly one mailbox comes back.
     */
    public static void tryToShow(Cfg.RecentItem ri, final Rt rt) {
        if ((ri.mbxId != 0) && (tryToShow(rt.getMailboxById(ri.mbxId), rt, true, false)))
            return;

        if (ConversationDestinationBroadcast.recover(ri)) {
            ConversationUiFactory.showBroadcast(rt);
            return;
        }

        final long gid = ConversationDestinationGroup.recover(ri);
        if (gid != 0L) {
            final Vector<UCGroup> groups = rt.groups;
            if (groups != null) {
                for (int i = 0; i < groups.size(); i++)
                    if (groups.get(i).Id == gid) {
                        ConversationUiFactory.show(groups.get(i), rt);
                        return;
                    }
            }
            showErr(rt);
            return;
        }

        final String number = ConversationDestinationMailbox.recover(ri);
        if (number != null) {
            final UCContactRuntime mbx = rt.getMailboxByNumber(number);
            if (mbx == null) {
                rt.umst.UCGetMailbox(number, new Umst.IUCSearchMailbox() {
                    @Override
                    public void onSearchMailbox(Vector<UCContactRuntime> mailboxes, Object userData) {
                        if ((mailboxes == null) || (mailboxes.size() != 1) || !tryToShow(mailboxes.get(0), rt, true, false))
                            showErr(rt);
                    }
                }, null);
                return;
            } else {
                if (tryToShow(mbx, rt, true, false))
                    return;
            }
        }

        showErr(rt);
    }

    private static final void showErr(final Rt rt) {
        rt.ntf().showToast(false, rt.rc.str(R.string.ANDROID_STR_CANT_CREATE_CONVERSATION), Rt.image(rt, R.drawable.nw_delete32));
    }

    public static void tryToShow(Conversation c, Rt rt) {
        final MessageConversationUiLookup lookup = MessageConversationUiLookup.create(c);
        rt.uiStackSendMessage(lookup);

        if (lookup.screen == null) // we didn't find one -
            rt.uiStackPush(new ScrNwChat(rt, c), true);
        else // we did - push it to top
            rt.uiStackPush(lookup.screen, false);
    }

    /**
     * Returns true only when a chat screen for c exists and is the top of the UI stack.
     */
    public static boolean isOnTop(Conversation c, Rt rt) {
        final MessageConversationUiLookup lookup = MessageConversationUiLookup.create(c);
        rt.uiStackSendMessage(lookup);

        return (lookup.screen != null) && (rt.uiStackPeek() == lookup.screen);
    }

    public static void show(UCGroup g, Rt rt) {
        ConversationUiFactory.tryToShow(ConversationFactory.get(rt, g), rt);
    }

    public static void showBroadcast(Rt rt) {
        ConversationUiFactory.tryToShow(ConversationFactory.getBroadcast(rt), rt);
    }

    /**
     * With forceShow false, a mailbox that is neither logged in nor SMS-capable can only reopen an
     * existing conversation. If none exists, the result is false, and the toast appears only if
     * showFailToast is set. The screen lookup here is keyed by the mailbox string rather than by
     * the conversation object.
     */
    public static boolean tryToShow(UCContactRuntime mbx, Rt rt, boolean forceShow, boolean showFailToast) {
        final boolean ok = forceShow || mbx.LoggedIn || mbx.SMS;
        final Conversation c = ConversationFactory.get(rt, mbx, ok);
        if (c != null) {
            final MessageConversationUiLookup lookup = MessageConversationUiLookup.create(mbx.Mailbox);
            rt.uiStackSendMessage(lookup);

            if (lookup.screen == null) // we didn't find one -
                rt.uiStackPush(new ScrNwChat(rt, c), true);
            else // we did - push it to top
                rt.uiStackPush(lookup.screen, false);

            return true;
        } else {
            if (showFailToast)
                rt.ntf().showToast(false, rt.rc.str(R.string.ANDROID_STR_CANT_CREATE_CONVERSATION), Rt.image(rt, R.drawable.nw_delete32));
            return false;
        }
    }
}
