/*
 * Mutable boolean holder, false by default, shared and updated by reference.
 */
package com.briveza.extra;

public class BoolRef {
	public boolean val;
	public BoolRef() {
		this(false);
	}
	public BoolRef( boolean defValue ) {
		this.val = defValue;
	}
	boolean booleanValue() {
		return val;
	}
}
