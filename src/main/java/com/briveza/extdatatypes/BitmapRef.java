/*
 * Mutable box for one Bitmap; val stays null until assigned.
 */
package com.briveza.extdatatypes;

import android.graphics.Bitmap;

public class BitmapRef {
   public BitmapRef() { }
   public Bitmap val;
}
