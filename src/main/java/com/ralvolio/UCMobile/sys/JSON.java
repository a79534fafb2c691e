/*
 * Reads JSON fields, returning a nullable string and turning a decimal amount into a fixed-point
 * long scaled by 10000.
 */
package com.ralvolio.UCMobile.sys;

import org.json.JSONException;
import org.json.JSONObject;

public class JSON {

	public static String getString(JSONObject o, String name) throws JSONException{
		// isNull is true for a missing key or JSON null, so callers get null rather than the text
		// "null".
		if (o.isNull(name)) return null;
		return o.getString(name);
	}

	public static long getAmount(JSONObject o, String name) throws JSONException{
		// e.g. 12.34567 becomes 123456.7, then rounds to 123457.
		return Math.round(o.getDouble(name) * 10000);
	}
}
