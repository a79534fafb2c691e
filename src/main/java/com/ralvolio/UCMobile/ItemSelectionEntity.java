/*
 * One selectable entry: a title, an optional icon and a tag that is handed back on selection. The
 * constructor leaves tagNumber unset.
 */
package com.ralvolio.UCMobile;

import android.graphics.drawable.Drawable;

class ItemSelectionEntity {
    public ItemSelectionEntity(String title, Drawable image, Object tag) { this.title=title; this.image = image; this.tag=tag; }
    public String title;
    public Drawable image;
    public Object   tag;
    public long     tagNumber;
}
