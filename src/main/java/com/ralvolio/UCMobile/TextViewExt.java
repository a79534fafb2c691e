package com.ralvolio.UCMobile;

import android.content.Context;
import android.widget.TextView;

/**
 * Plain TextView used by the old-style screens.
 */
class TextViewExt extends TextView {
    public TextViewExt(Context context) {
        super(context);
    }
}
