/*
 * Static helpers that pack two ints into a long, and try casts or numeric parses that return null
 * or the caller's default instead of throwing.
 */
package util;

public class Convert {
	public static long toLong(int highBits, int lowBits) {
	    // Masking stops a negative low half from sign-extending over the high bits, so high 1 and
	    // low -1 give 0x1FFFFFFFF.
	    return (lowBits & 0xffffffffL) | ((long) highBits << 32);
	}

	public static <T> T tryCast(Object o, Class<T> c) {
		return c.isInstance(o) ? c.cast(o) : null;
	}

	public static Integer tryParseInt(String s, Integer def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}
	
	public static Long tryParseLong(String s, Long def) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return def;
		}
	}
	
	public static Double tryParseDouble(String s, Double def) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return def;
		}
	}
	
	public static Float tryParseFloat(String s, Float def) {
		try {
			return Float.parseFloat(s);
		} catch (Exception e) {
			return def;
		}
	}
}
