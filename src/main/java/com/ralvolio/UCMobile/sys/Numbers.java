/*
 * Rounds to a number of decimal places, e.g. 3.14159 with precision 2 becomes 314.159, rounds to
 * 314, and is divided back to 3.14.
 */
package com.ralvolio.UCMobile.sys;

public class Numbers {
	public static double precision(double val, int precision){
		  double scale = Math.pow(10, precision);
		  return Math.round(val * scale) / scale;
	}
	public static float precision(float val, int precision){
		  return (float)precision((double)val, precision);
	}
}
