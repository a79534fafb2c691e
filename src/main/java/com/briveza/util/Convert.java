package com.briveza.util;

public class Convert {
	public static long toLong(int hi, int lo) {
		// Sign-extending an int into a long fills the top 32 bits when lo is negative, so lo is
		// masked to its low 32 bits and hi is shifted to keep both halves apart.
		return ((long) hi << 32) | (lo & 0xFFFFFFFFL);
	}

	// ------------------------------------------------------------------------

	public static <T> T tryCast(Object obj, Class<T> cls) {
		// Returns null both for a null obj and for an object of another type, so callers cannot
		// tell the two apart.
		return cls.isInstance(obj) ? cls.cast(obj) : null;
	}
	
	// ----------------------------------------------------------------------------	
	// Parse integer, suppress exception. If parsing error return default.
	
		public static Integer tryParseInt(String str, Integer def) {
			try{
				// A null or malformed string, or a value outside int range, falls through to def.
				return Integer.parseInt(str);
			}
			catch (Exception e) {
				return def;
			}
		}
		
		// ----------------------------------------------------------------------------	
		// Parse long, suppress exception. If parsing error return default.
		
		public static Long tryParseLong(String str, Long def) {
			try{
				return Long.parseLong(str);
			}
			catch (Exception e) {
				return def;
			}
		}
		
		// ----------------------------------------------------------------------------	
		// Parse Double, suppress exception. If parsing error return default.
		
		public static Double tryParseDouble(String str, Double def) {
			try{
				// Double.parseDouble accepts surrounding whitespace and strings such as "NaN" or
				// "Infinity", so those do not fall back to def.
				return Double.parseDouble(str);
			}
			catch (Exception e) {
				return def;
			}
		}
		
		// ----------------------------------------------------------------------------	
		// Parse Float, suppress exception. If parsing error return default.
		
		public static Float tryParseFloat(String str, Float def) {
			try{
				return Float.parseFloat(str);
			}
			catch (Exception e) {
				return def;
			}
		}
}
