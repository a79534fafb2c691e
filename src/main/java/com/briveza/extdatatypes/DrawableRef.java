/*
 * Mutable box for one Drawable; val stays null until assigned.
 */
package com.briveza.extdatatypes;

import android.graphics.drawable.Drawable;

public class DrawableRef {
   public DrawableRef() { }
   public Drawable val;
}
