/*
 * Mailbox chat message shown as sender, timestamp and text, where outgoing messages use the
 * localized "me" label. Its icon is a message icon unless coordinates give the map icon.
 */
package com.ralvolio.UCMobile.chats;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.Rt;

abstract public class ConversationMessageLantalk extends ConversationMessage {
    public ConversationMessageLantalk(Rt rt) {
        super(rt);
    }

    @Override
    public String toString() {
        return (outgoing ? rt.rc.str(R.string.IDS_ME) : otherParty) + " " +
                timestamp() + ": " +
                text;
    }

    @Override
    public Drawable getImage(Context context) {
        final Drawable geoImage = getGeoImage(context);
        if (geoImage != null) return geoImage;
        return Rt.image(context,
                R.drawable.message);
    }
}
