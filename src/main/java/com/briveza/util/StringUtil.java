package com.briveza.util;

import java.math.BigInteger;

import org.json.JSONObject;

public final class StringUtil {

	private StringUtil() throws Exception {
		// Stops instantiation even through reflection; the class holds static helpers only.
		throw new Exception();
	}

	// ----------------------------------------------------------------------------
	// Test string is empty

	public static boolean empty(String s) {
		if (s == null)
			return true;
		return s.length() == 0;
	}
	
	// ----------------------------------------------------------------------------
	// Test string is not empty

	public static boolean notEmpty(String s) {
		return !empty(s);
	}
	
	// ----------------------------------------------------------------------------
	// Separator symbol

	public final static String SEP = "×";

	// ----------------------------------------------------------------------------
	// Join strings with separator
	// Equiv for: TextUtils.join(separator, values);

	public static String join(String[] values, String separator) {
		if (values == null)
			return null;
		if (values.length == 0)
			return "";
		StringBuilder b = new StringBuilder();
		// An empty separator is treated as no separator. Null array elements are appended as the
		// text "null".
		if (separator != null && separator.length() == 0)
			separator = null;
		for (int i = 0; i < values.length; i++) {
			if (i > 0 && separator != null) {
				b.append(separator);
			}
			b.append(values[i]);
		}
		return b.toString();
	}

	// ----------------------------------------------------------------------------

	public static String getTopDomain(String s) {
		if (s == null)
			return null;
		int i0 = 0;
		int i;
		int i1 = s.lastIndexOf('.');
		// No dot, or only a leading dot, returns the input unchanged.
		if (i1 <= 0)
			return s; // simple server

		// Walks forward to the dot just before the last one; "a.b.example.com" gives
		// "example.com".
		for (;;) {
			i = s.indexOf('.', i0);
			if (i >= i1)
				break;
			i0 = i + 1;
		}

		return s.substring(i0);
	}

	// ----------------------------------------------------------------------------

	public static String replace(String src, int iStart, int iLen, String replaceValue) {
		StringBuilder s = new StringBuilder();
		// Out-of-range positions are clamped rather than thrown; src must not be null or empty.
		if (iStart < 0)
			iStart = 0;
		else if (iStart >= src.length())
			iStart = src.length() - 1;

		// The clamp keeps at least the last char of src out of the replaced span.
		if (iStart + iLen >= src.length())
			iLen = src.length() - iStart - 1;

		if (iStart > 0)
			s.append(src.substring(0, iStart));
		s.append(replaceValue);
		int iEnd = iStart + iLen;
		if (iEnd < src.length())
			s.append(src.substring(iEnd));
		return s.toString();
	}

	// ----------------------------------------------------------------------------

	public static long longHashCode(String str) {
		// Packs length into the high half and hashCode into the low half.
		return Convert.toLong(str.length(), str.hashCode());
	}

	public static String toHexString(byte[] aData, int len) {
		// A len of zero, a negative len, or one at or past the array length encodes the whole
		// array.
		if (len <= 0 || aData.length <= len) {
			len = aData.length;
		}
		StringBuilder s = new StringBuilder(len * 2);
		byte d;
		for (int i = 0; i < len; i++) {
			d = aData[i];
			s.append(hex((d & 0xf0) >> 4));
			s.append(hex((d & 0x0f) >> 0));
		}
		return s.toString();
	}

	public static String toHexString(byte[] bytes) {
		BigInteger bi = new BigInteger(1, bytes);
		// Padding to twice the byte count keeps leading zero bytes, which BigInteger would
		// otherwise drop; {0x00,0x1f} gives "001f".
		return String.format("%0" + (bytes.length << 1) + "x", bi);
	}

	public static String s(String s1, String s2) {
		// Returns the first non-empty argument, never null.
		return s1 != null && s1.length() > 0 ? s1 : s2 != null && s2.length() > 0 ? s2 : "";
	}

	public static String s(String s1, String s2, String s3) {
		return s1 != null && s1.length() > 0 ? s1 : s2 != null && s2.length() > 0 ? s2 : s3 != null && s3.length() > 0 ? s3
				: "";
	}
	
	// ----------------------------------------------------------------------------
	// Optional string value. If string not exists - return null
	
	public static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so both yield null rather than
        // "null".
        if(json.isNull(key))
        	return null;
        return json.optString(key, null);
	}
	
	// ----------------------------------------------------------------------------

	// add leading zeros 005
	private static String adjustNumberLen(String src, int len) {
		if (src.length() >= len) {
			return src;
		}
		StringBuilder b = new StringBuilder(len);
		for (int i = len - src.length(); i > 0; i--) {
			b.append('0');
		}
		return b.append(src).toString();
	}

	// ----------------------------------------------------------------------------

	// set minimal length 5, if source have 2 - add 3 leading zeros
	public static String longToString(long src, int len) {
		// Zero with a zero length gives an empty string rather than "0". Negative values get zeros
		// before the minus sign.
		if (src == 0 && len == 0)
			return "";
		return adjustNumberLen(String.valueOf(src), len);
	}

	// set minimal length 5, if source have 2 - add 3 leading zeros
	public static String intToString(int src, int len) {
		if (src == 0 && len == 0)
			return "";
		return adjustNumberLen(String.valueOf(src), len);
	}

	// ----------------------------------------------------------------------------

	public static char charAt(String str, int offset) {
		if (str == null)
			return 0;
		if (offset < 0)
			return 0;
		if (offset >= str.length())
			return 0;
		return str.charAt(offset);
	}

	// ----------------------------------------------------------------------------
	// count EOL within chunk, start and end inclusive
	// line shift meaning one or more EOL, more not important
	public static int lineShiftMeaning(String str, int start, int end) {
		int nLines = 0;
		char ch;
		boolean eol = false; // last char is not eol
		// Both end indexes are read; end must be less than str.length(). A run of mixed \r and \n
		// counts once, so "\r\n" counts as one.
		for (int i = start; i <= end; i++) {
			ch = str.charAt(i);
			if (ch == '\n' || ch == '\r') {
				if (!eol) {
					nLines++;
					eol = true;
				}
			}
			else {
				eol = false;
			}
		}
		return nLines;
	}

	// ----------------------------------------------------------------------------

	public static void _tests() {
		// Self-check that throws on the first failing case; trim with both sides removes every
		// leading and trailing trimChars char.
		if (!"".equals(trim("457", "1234567890")))
			throw new RuntimeException();
		if (!"abc".equals(trim("abc", "1234567890")))
			throw new RuntimeException();
		if (!"abc".equals(trim("5abc", "1234567890")))
			throw new RuntimeException();
		if (!"abc".equals(trim("35346abc", "1234567890")))
			throw new RuntimeException();
		if (!"abc".equals(trim("abc4", "1234567890")))
			throw new RuntimeException();
		if (!"abc".equals(trim("abc5734", "1234567890")))
			throw new RuntimeException();
		if (!"abc".equals(trim("2abc5", "1234567890")))
			throw new RuntimeException();
		if (!"abc".equals(trim("4232abc5", "1234567890")))
			throw new RuntimeException();
		if (!"abc".equals(trim("4abc52323", "1234567890")))
			throw new RuntimeException();
		if (!"abc".equals(trim("45764abc52323", "1234567890")))
			throw new RuntimeException();
		if (!"".equals(trim("", "1234567890")))
			throw new RuntimeException();
		if (trim(null, "1234567890") != null)
			throw new RuntimeException();

		if (!"abc5".equals(trim("2abc5", "1234567890", true, false)))
			throw new RuntimeException();
		if (!"2abc".equals(trim("2abc5", "1234567890", false, true)))
			throw new RuntimeException();
		if (!"2abc5".equals(trim("2abc5", "1234567890", false, false)))
			throw new RuntimeException();
	}

	public static String trim(String src, String trimChars) {
		return trim(src, trimChars, true, true);
	}

	// strip trimChars from the left and/or right end of src
	public static String trim(String src, String trimChars, boolean doLeft, boolean doRight) {
		if (src == null || src.length() == 0 || trimChars == null || trimChars.length() == 0)
			return src;

		char ch;
		int ibegin = 0;
		int iend = src.length() - 1;

		if (doLeft) {
			for (; ibegin < src.length(); ibegin++) {
				ch = src.charAt(ibegin);
				if (trimChars.indexOf(ch) < 0)
					break;
			}

			// all chars trimmed
			if (ibegin != 0 && ibegin >= src.length())
				return "";
		}

		if (doRight) {
			// Stops at ibegin so the right pass never crosses what the left pass kept.
			for (; iend > ibegin; iend--) {
				ch = src.charAt(iend);
				if (trimChars.indexOf(ch) < 0)
					break;
			}

			// all chars trimmed
			if (iend != src.length() - 1 && trimChars.indexOf(src.charAt(iend)) >= 0)
				return "";
		}

		// Returns the same instance when nothing was trimmed.
		if (ibegin == 0 && iend == src.length() - 1)
			return src;
		return src.substring(ibegin, iend + 1);
	}

	// ----------------------------------------------------------------------------
	// Escape string for including inside html

	public static String escapeHtml(String text) {
		StringBuilder builder = new StringBuilder();
		// A null text throws here.
		withinStyle(builder, text, 0, text.length());
		return builder.toString();
	}

	// add the escaped html version of the {@code text} between
	// {@code start} (inclusive) and {@code end} (exclusive) to the builder.
	private static void withinStyle(StringBuilder builder, CharSequence text, int start, int end) {
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);

			if (c == '<') {
				builder.append("&lt;");
			}
			else if (c == '>') {
				builder.append("&gt;");
			}
			else if (c == '&') {
				builder.append("&amp;");
			}
			else if (c < 0x7f && c >= 0x20) {
				// Only printable ASCII characters which are not HTML markup
				// characters and whitespace are put directly in the output;
				// everything else is escaped.
				if (c == ' ') {
					// Every space but the last in a run becomes &nbsp;, so HTML keeps the run's
					// width but can still wrap at it.
					while (i + 1 < end && text.charAt(i + 1) == ' ') {
						builder.append("&nbsp;");
						i++;
					}

					builder.append(' ');
				}
				else {
					builder.append(c);
				}
			}
			else {
				// Control chars, DEL and non-ASCII become numeric references; surrogate pairs are
				// written as two separate references.
				builder.append("&#").append((int) c).append(";");
			}
		}
	}

	// ----------------------------------------------------------------------------

	// from 0..15 to '0'..'f'
	public static char hex(int i) {
		// Out-of-range input maps to '<' below 0 and '>' above 15, rather than throwing.
		if (i < 10) {
			if (i < 0) {
				return (char) 0x3c;
			}
			else
				return (char) (i + (int) '0');
		}
		else {
			if (i > 15) {
				return (char) 0x3e;
			}
			else
				return (char) (i - 10 + (int) 'a');
		}
	}

	public static String s(String checkTemp) {
		return checkTemp != null ? checkTemp : "";
	}
}
