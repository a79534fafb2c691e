/*
 * Base for phone entries: holds extension data and a display title that falls back to the
 * extension.
 */
package com.ralvolio.UCMobile.ucobjects;

public class UCPhoneBase {

	public int ExtType;
	public String Extension;
	public String PBXNodeID = "";
	public String Title = null;

	private static volatile int identitySeed = 0;
	/**
	 * Each new instance takes the next value of a static counter as its id.
	 */
	public final int syntheticId = ++identitySeed;

	public String getTitle() {
		return (Title != null && Title.length() > 0) ? Title : Extension;
	}
	public String toString() {
		return getTitle();
	}
}
