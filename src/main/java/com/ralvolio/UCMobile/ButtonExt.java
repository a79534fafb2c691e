/*
 * A Button that shows one image as its left compound drawable, given either directly or as an id
 * resolved through Rt.image with the button's own context.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;

class ButtonExt extends Button {
    public ButtonExt(Context context) {
        super(context);
    }

    public void setImage(int imageId) {
        Drawable d = Rt.image(getContext(), imageId);
        setImage(d);
    }

    public void setImage(Drawable drawable) {
        // Passing null for the top, right and bottom slots leaves only the left drawable shown.
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }
}
