/*
 * ImageView with a minimum height of 55 pixels, the same as a LinearLayoutCell row.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.widget.ImageView;

class ImageViewExt extends ImageView {
    public ImageViewExt(Context context) {
        super(context);
        setMinimumHeight(55);
    }
}
