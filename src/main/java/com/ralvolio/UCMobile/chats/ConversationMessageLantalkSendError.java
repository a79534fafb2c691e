/*
 * Send-failure notice that extends the base message directly, so it shows only timestamp and text
 * with no sender. Its icon is an error icon unless coordinates give the map icon.
 */
package com.ralvolio.UCMobile.chats;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.Rt;

public class ConversationMessageLantalkSendError extends ConversationMessage {
    public ConversationMessageLantalkSendError(Rt rt) {
        super(rt);
    }

    @Override
    public String toString() {
        return timestamp() + ": " +
                text;
    }

    @Override
    public Drawable getImage(Context context) {
        final Drawable geoImage = getGeoImage(context);
        if (geoImage != null) return geoImage;
        return Rt.image(context,
                R.drawable.error);
    }
}
