/*
 * Scales a picture uniformly so it fits a target box, and returns the new size as a width/height
 * pair.
 */
package com.briveza.util;

public class Geometry {
	static public class SizeInt {

		public int w;
		public int h;

		public SizeInt() {
		}

		public SizeInt(int w, int h) {
			this.w = w;
			this.h = h;
		}
	}

	public static SizeInt recalculatePictureSize(int w0, int h0, int w, int h) {
		return recalculatePictureSize(w0, h0, w, h, 1.0f);
	}

	public static SizeInt recalculatePictureSize(int w0, int h0, int w, int h, float k) {
		float k1 = (float) w / (float) w0;
		float k2 = (float) h / (float) h0;
		// The smaller ratio keeps both sides inside the box: fitting 200x100 into 100x100 gives
		// 0.5 and 1.0, so 0.5 wins and the result is 100x50.
		float kr = k * Math.min(k1, k2);
		return new SizeInt((int) (w0 * kr), (int) (h0 * kr));
	}

}
