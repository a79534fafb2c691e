/*
 * Base chat message carrying text, sender, time, direction and optional coordinates, plus a singly
 * linked chain of follow-up messages. parseGeoMessage turns text made of two spaces, the map
 * prefix, "lat,lon" and three spaces into coordinates plus a localized placeholder.
 * toSendingString rebuilds that same padded form, so sender and receiver must agree on the
 * padding. Subclasses override the display text and icon.
 */
package com.ralvolio.UCMobile.chats;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.Rt;

import java.util.ArrayList;
import java.util.Date;

abstract public class ConversationMessage {
    private static volatile long seed = 0;

    /**
     * Ids come from a shared counter incremented once per instance, so the first message gets 1.
     */
    public long id = ++seed;
    public String text = "";
    public boolean hasGeo = false;
    public double lat = 0.0;
    public double lon = 0.0;
    public Date time = new Date();
    public String otherParty = "";
    public boolean outgoing = false;
    private ConversationMessage chain = null;

    public boolean isChained() {
        return this.chain != null;
    }

    /**
     * Appends c at the tail by recursing down the chain. c's own chain is cleared first, so only c
     * itself is added, not its followers.
     */
    public void addChainLink(ConversationMessage c) {
        c.resetChain();
        if (this.chain == null)
            this.chain = c;
        else
            this.chain.addChainLink(c);
    }

    /**
     * Clears recursively, detaching every link further down, not just the first.
     */
    public void resetChain() {
        if (chain != null) {
            chain.resetChain();
            chain = null;
        }
    }

    /**
     * Returns this message followed by each chained one in order, so the list always holds at
     * least this message.
     */
    public ArrayList<ConversationMessage> getChain() {
        final ArrayList<ConversationMessage> ret = new ArrayList<ConversationMessage>();

        buildChain(ret);

        return ret;
    }

    private void buildChain(ArrayList<ConversationMessage> buff) {
        buff.add(this);
        if (chain != null)
            chain.buildChain(buff);
    }

    protected Rt rt;

    public ConversationMessage(Rt rt) {
        this.rt = rt;
    }

    public void setGeo(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        this.hasGeo = true;
    }

    private String getGeoPrefix() {
        return "https://maps.google.com/maps?q=";
    }

    public boolean parseGeoMessage() {
        return parseGeoMessage(true);
    }

    /**
     * Example: for text of two spaces, the prefix, "1.5,2.5" and three spaces, start lands just
     * past the prefix and end at the trailing spaces, giving lat 1.5 and lon 2.5. Any other text
     * between the coordinates and the final three spaces fails the end check. Number errors land
     * in the catch and give false.
     */
    public boolean parseGeoMessage(boolean isIncoming) {
        try {
            final String pre = preSpaces() + getGeoPrefix();
            final String suf = afterSpaces();

            // check if valid geo...
            int start = text.indexOf(pre);
            if (start >= 0) {
                start += pre.length();
                final int end = text.indexOf(suf, start + 1);
                if ((end != text.length() - suf.length()))
                    return false;

                final String geoStr = text.substring(start, end);
                int comma = geoStr.indexOf(',');
                if (comma > 0) {
                    final String slat = geoStr.substring(0, comma);
                    final String slon = geoStr.substring(comma + 1);

                    // Both numbers are parsed before setGeo runs, so a bad value leaves the
                    // coordinates and text unchanged.
                    setGeo(Double.valueOf(slat), Double.valueOf(slon));

                    // finally, overwrite message...
                    text = rt.rc.str(isIncoming ? R.string.IDS_GEO_RECEIVED : R.string.IDS_GEO_SENT);

                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Sends the padded geo form when coordinates are set, so the receiving side's parseGeoMessage
     * can recover them.
     */
    public String toSendingString() {
        return hasGeo ? getGeoMessage() : text;
    }

    public String getGeoMessage() {
        return preSpaces() + getGeoUri() + afterSpaces();
    }

    public String getGeoUri() {
        return hasGeo ? (getGeoPrefix() + String.valueOf(lat) + "," + String.valueOf(lon)) : null;
    }

    public String preSpaces() {
        return "  ";
    }

    public String afterSpaces() {
        return "   ";
    }

    public String timestamp() {
        return Rt.formatDate(rt.rc, time);
    }

    protected Drawable getGeoImage(Context context) {
        return hasGeo ? Rt.image(context,
                R.drawable.nw_map32) : null;
    }

    public Drawable getImage(Context context) {
        final Drawable geoImage = getGeoImage(context);
        if (geoImage != null) return geoImage;
        return null;
    }

    @Override
    public String toString() {
        return text;
    }
}
