/*
 * Destination for a single mailbox chat, identified by the mailbox string and recorded in recent
 * items together with its numeric mailbox id.
 */
package com.ralvolio.UCMobile.chats;

import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;

public class ConversationDestinationMailbox extends ConversationDestinationLantalk {
    /**
     * Any data without a '|' is taken as a mailbox number, since the group and broadcast ids both
     * contain one. Null data or data containing a pipe gives null.
     */
    public static final String recover(Cfg.RecentItem item) {
        return ((item.data != null) && (item.data.indexOf('|') < 0)) ? item.data : null;
    }

    public UCContactRuntime mbx;

    public ConversationDestinationMailbox(Rt rt, UCContactRuntime mbx) {
        super(rt);
        this.mbx = mbx;
    }

    @Override
    public String getId() {
        return mbx.Mailbox;
    }

    @Override
    public String toString() {
        return mbx.toString();
    }

    @Override
    public int getImageId() {
        return rt.imageIdForMailbox(mbx, true);
    }

    @Override
    public void updateRecentItem() {
        rt.cfg.recentMailboxes.updateRecentItem(getId(), toString(), mbx.MailboxID);
    }
}
