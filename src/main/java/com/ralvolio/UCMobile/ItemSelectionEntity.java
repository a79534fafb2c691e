package com.ralvolio.UCMobile;

import android.graphics.drawable.Drawable;

/**
 * One choice: its label, optional image and caller-defined tag.
 */
class ItemSelectionEntity {
    public ItemSelectionEntity(String ssubtitle, Drawable scellBackground, Object stag0) { title=ssubtitle; image = scellBackground; tag=stag0; }
    public String title;
    public Drawable image;
    public Object   tag;
    public long     tagNumber;
}
