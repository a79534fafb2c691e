/*
 * Destination for the broadcast chat, stored in recent items under a fixed id and shown with a
 * localized broadcast label and a fixed icon.
 */
package com.ralvolio.UCMobile.chats;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.Rt;

public class ConversationDestinationBroadcast extends ConversationDestination {
    public static final int IMAGE = R.drawable.nw_audio_unmute32;

    private static final String PREFIX = "bcast|";

    /**
     * Recognizes a recent item as broadcast only when its data equals the prefix exactly, which is
     * the same string getId writes.
     */
    public static final boolean recover(Cfg.RecentItem item) {
        return PREFIX.equals(item.data);
    }

    private static volatile ConversationDestinationBroadcast cached;

    /**
     * Returns the first instance built; the rt passed on later calls is not used once an instance
     * is cached.
     */
    public static final ConversationDestinationBroadcast create(Rt rt) {
        final ConversationDestinationBroadcast ret = cached;
        if (ret != null)
            return ret;
        return cached = new ConversationDestinationBroadcast(rt);
    }

    private ConversationDestinationBroadcast(Rt rt) {
        super(rt);
    }

    @Override
    public String getId() {
        return PREFIX;
    }

    @Override
    public String toString() {
        return rt.rc.str(R.string.STR_BROADCAST);
    }

    @Override
    public int getImageId() {
        return IMAGE;
    }
}
