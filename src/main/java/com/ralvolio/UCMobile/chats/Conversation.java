/*
 * Holds one chat's state (destination, draft text, messages and unread count) and forwards
 * recent-list updates, display text and image to the destination. When the destination is null it
 * does nothing, gives an empty string or gives no image.
 */
package com.ralvolio.UCMobile.chats;

import android.graphics.drawable.Drawable;

import java.util.Vector;

public class Conversation {
    public ConversationDestination dest;
    public String inputText = "";
    public Vector<ConversationMessage> messages = new Vector<ConversationMessage>();
    public int unread = 0;

    public Conversation(ConversationDestination dest) {
        this.dest = dest;
    }

    public void updateRecentItem() {
        if (dest != null)
            dest.updateRecentItem();
    }

    @Override
    public String toString() {
        return dest != null ? dest.toString() : "";
    }

    public Drawable getImage() {
        return dest != null ? dest.getImage() : null;
    }
}
