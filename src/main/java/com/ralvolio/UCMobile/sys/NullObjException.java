/*
 * Declares a checked exception that adds no state to Exception.
 */
package com.ralvolio.UCMobile.sys;

public class NullObjException extends Exception {
	private static final long serialVersionUID = -627093259203923333L;
}
