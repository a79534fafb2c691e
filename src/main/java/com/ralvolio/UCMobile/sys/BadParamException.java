/*
 * Declares a checked exception that adds no state to Exception.
 */
package com.ralvolio.UCMobile.sys;

public class BadParamException extends Exception {
	private static final long serialVersionUID = -6786216480312137169L;
}
