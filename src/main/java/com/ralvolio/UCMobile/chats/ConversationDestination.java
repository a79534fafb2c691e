/*
 * Abstract chat target that subclasses identify through getId. It records itself in the
 * configuration's recent mailboxes under that id and its display text, and resolves its icon from
 * a resource id, where zero means no icon.
 */
package com.ralvolio.UCMobile.chats;

import android.graphics.drawable.Drawable;

import com.ralvolio.UCMobile.Rt;

abstract public class ConversationDestination {
    abstract public String getId();

    protected Rt rt;

    public ConversationDestination(Rt rt) {
        this.rt = rt;
    }

    public void updateRecentItem() {
        // Passes 0 as the mailbox id; the mailbox subclass overrides this to pass its real id.
        rt.cfg.recentMailboxes.updateRecentItem(getId(), toString(), 0L);
    }

    public int getImageId() {
        return 0;
    }

    public Drawable getImage() {
        int imgId = getImageId();
        return (imgId != 0) ? rt.getResources().getDrawable(imgId) : null;
    }
}
