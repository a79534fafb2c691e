/*
 * Mutable string holder; toString returns the held value as is, which may be null.
 */
package com.briveza.extra;

public class StringRef {
	public String val;
	@Override
	public String toString() {
		return val;
	}
}
