/*
 * Destination for a group chat. It is identified by the group prefix followed by the group's
 * numeric id and shown with the group name and a group icon.
 */
package com.ralvolio.UCMobile.chats;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.ucobjects.UCGroup;

public class ConversationDestinationGroup extends ConversationDestination {
    public static final int IMAGE = R.drawable.nw_group32;

    public UCGroup group;
    private static final String PREFIX = "grp|";

    /**
     * Parses the number after the prefix, so data "grp|42" yields 42. Null data or data without
     * the prefix yields 0, which callers treat as no group.
     */
    public static final long recover(Cfg.RecentItem item) {
        if ((item.data != null) && (item.data.startsWith(PREFIX)))
            return Convert.tryParseLong(item.data.substring(PREFIX.length()), 0L);
        return 0L;
    }

    public ConversationDestinationGroup(Rt rt, UCGroup group) {
        super(rt);
        this.group = group;
    }

    @Override
    public String getId() {
        return PREFIX + group.Id;
    }

    @Override
    public String toString() {
        return group.Name;
    }

    @Override
    public int getImageId() {
        return IMAGE;
    }
}
