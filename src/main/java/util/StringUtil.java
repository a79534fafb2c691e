/*
 * Static helpers for text handling on Android. dropHtml strips tags and decodes entities by
 * scanning characters with checkNext, checkMask, parseInt and parseHex, and escapeHtml goes the
 * other way. Other helpers cover percent-encoding, charset conversion, MD5 and hex output,
 * set-based trimming and filtering, zero padding and fallback selection of non-empty strings.
 * There is no mutable state, so calls need no ordering. Several methods return the input instance
 * itself when nothing changes. Encoding and hashing failures are swallowed and reported as null or
 * the unchanged input.
 */
package util;

import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class StringUtil
{
    public static final String SEP = "\u00d7";
    
    /**
     * Throwing from the only constructor blocks instantiation even through reflection, so the
     * class is used purely through its static members.
     */
    private StringUtil() throws Exception
    {
        throw new Exception();
    }
    
    // -------------------------------------------------------------------------------------------
    
    public static int indexOf(String src, String sep)
    {
        // A null or empty source or separator set yields -1, the same as no match.
        if (src == null || src.length() == 0)
            return -1;
        
        if (sep == null || sep.length() == 0)
            return -1;
        
        for (int i = 0; i < src.length(); i++)
        {
            if (sep.indexOf(src.charAt(i)) >= 0)
            {
                return i;
            }
        }
        
        return -1;
    }
    
    // -------------------------------------------------------------------------------------------
    // For parse HTML
    
    public static boolean checkNext(String src, int pos, String substr)
    {
        for (int i = 0; i < substr.length(); i++)
        {
            if (pos >= src.length())
                return false;
            if (src.charAt(pos) != substr.charAt(i))
                return false;
            pos++;
        }
        return true;
    }
    
    /**
     * Accumulates decimal digits from start until the first non-digit or the end of src. When src
     * has no digit at start the result is 0; for example, parseInt("&#65;", 2) reads "65" and
     * stops at ';'.
     */
    public static int parseInt(String src, int start)
    {
        int result = 0;
        int ch;
        int dif;
        for (int i = start; i < src.length(); i++)
        {
            ch = src.charAt(i);
            if (ch >= '0' && ch <= '9')
            {
                dif = ch - '0';
            }
            else
                break;
            result = result * 10 + dif;
        }
        return result;
    }
    
    /**
     * Works like parseInt but accepts hex digits in either case, so parseHex("&#x2F;", 3) reads
     * "2F" and returns 47.
     */
    public static int parseHex(String src, int start)
    {
        int result = 0;
        int ch;
        int dif;
        for (int i = start; i < src.length(); i++)
        {
            ch = src.charAt(i);
            if (ch >= '0' && ch <= '9')
            {
                dif = ch - '0';
            }
            else if (ch >= 'a' && ch <= 'f')
            {
                dif = 10 + (ch - 'a');
            }
            else if (ch >= 'A' && ch <= 'F')
            {
                dif = 10 + (ch - 'A');
            }
            else
            {
                break;
            }
            result = result * 16 + dif;
        }
        return result;
    }
    
    /**
     * Matches src from start against a mask where '0' stands for any decimal digit, 'A' for any
     * hex digit, and every other mask character must appear literally. Both '0' and 'A' are also
     * literal characters in the source, so a mask can never demand them literally.
     */
    public static boolean checkMask(String src, int start, String mask)
    {
        char maskChar;
        char charToCheck;
        for (int i = 0; i < mask.length(); i++)
        {
            if (start >= src.length())
                return false;
            
            maskChar = mask.charAt(i);
            charToCheck = src.charAt(start);
            
            if (maskChar == '0')
            {
                if (!(charToCheck >= '0' && charToCheck <= '9'))
                    return false;
            }
            else if (maskChar == 'A')
            {
                // The empty statement accepts the character; only the else branch rejects it.
                if ((charToCheck >= '0' && charToCheck <= '9') ||
                    (charToCheck >= 'a' && charToCheck <= 'f') ||
                    (charToCheck >= 'A' && charToCheck <= 'F'))
                    ;
                else
                    return false;
            }
            else if (charToCheck != maskChar) 
                return false;
            
            start++;
        }
        return true;
    }
    
    /**
     * Converts HTML to plain text in one pass, using the state values described below. A
     * StringBuilder is created only at the first '<' or '&', seeded with everything before it.
     * Input without either character comes back as the same instance, newlines included. Once the
     * builder exists, raw '\n' characters are dropped, and line breaks come only from "<br>" and
     * "</p>".
     */
    public static String dropHtml(String src)
    {
        if (src == null)
            return null;
        
        final String TAG_BR1 = "<br>";
        final String TAG_BR2 = "</p>";
               
        char lastChar = ' ';
        StringBuilder result = null;
        int state = 0; // 0 - default, 1 - <...> tag, 2 - &..; entity
        
        for (int i = 0; i < src.length(); i++)
        {
            lastChar = src.charAt(i);
            if (state == 1)
            {
                if (lastChar == '>')
                    state = 0;
            }
            else if (state == 2)
            {
                if (lastChar == ';')
                   state = 0;
            }
            else if (lastChar == '<' || lastChar == '&')
            {
                // Lazy creation keeps the common markup-free case allocation-free and lets the
                // final return hand back src untouched.
                if (result == null)
                {
                    result = new StringBuilder();
                    result.append(src.substring(0, i));
                }
                
                if (lastChar == '<')
                {
                    // The match is exact and case-sensitive, so forms such as "<BR>" or "<br/>"
                    // are skipped as ordinary tags without producing a newline.
                    if (checkNext(src, i, TAG_BR1) || checkNext(src, i, TAG_BR2))
                        result.append("\n");
                    
                    state = 1;
                }
                else if (lastChar == '&')
                {
                    // The decoded replacement is appended here, and state 2 then skips the rest of
                    // the entity up to ';'. An unrecognised entity is dropped entirely. The single
                    // and double quote entities all collapse to a plain double quote.
                    if(checkNext(src, i, "&amp;"))
                    {
                        result.append("&");
                    }
                    else if(checkNext(src, i, "&quot;"))
                    {
                        result.append("\"");
                    }
                    else if(checkNext(src, i, "&nbsp;"))
                    {
                        result.append(" ");
                    }
                    else if(checkNext(src, i, "&lt;"))
                    {
                        result.append("<");
                    }
                    else if(checkNext(src, i, "&gt;"))
                    {
                        result.append(">");
                    }
                    
                    else if(checkNext(src, i, "&lsquo;"))
                    {
                        result.append("\"");
                    }
                    else if(checkNext(src, i, "&rsquo;"))
                    {
                        result.append("\"");
                    }
                    else if(checkNext(src, i, "&sbquo;"))
                    {
                        result.append("\"");
                    }
                    
                    else if(checkNext(src, i, "&ldquo;"))
                    {
                        result.append("\"");
                    }
                    else if(checkNext(src, i, "&rdquo;"))
                    {
                        result.append("\"");
                    }
                    else if(checkNext(src, i, "&bdquo;"))
                    {
                        result.append("\"");
                    }
                    
                    else if(checkMask(src, i, "&#00;") || checkMask(src, i, "&#000;")) // &#34
                    {
                        // The mask admits only two or three decimal digits between "&#" and ';',
                        // and parseInt starts after "&#". For example, "&#65;" appends 'A'; a
                        // four-digit decimal reference fails both masks and is discarded.
                        int c = parseInt(src, i + 2);
                        result.append((char)c);
                    }
                    else if (checkMask(src, i, "&#xAAAA;") || checkMask(src, i, "&#xAAA;") ||
                               checkMask(src, i, "&#xAA;")) // &#x22
                    {
                        // Four, three and two hex digits are tried in turn, and parseHex begins
                        // after "&#x". For example, "&#x41;" yields 0x41, appended as 'A'.
                        int c = parseHex(src, i + 3);
                        result.append((char)c);
                    }
                    
                    state = 2;
                }
            }
            else
            {
                if (result != null)
                {
                    if (lastChar != '\n')
                    {
                        result.append(lastChar);
                    }
                }
            }
            
        }
        
        // A non-null builder means at least one tag or entity was processed, so its content
        // replaces the source.
        if (result != null)
            return result.toString();
        
        return src;
    }
    
    /**
     * Keeps only characters found in allowedChars. For example, filterIncludeOnly("a1b2", "ab")
     * returns "ab". The builder is created at the first rejected character and seeded with the
     * accepted prefix, so a fully accepted string is returned as the same instance. Both arguments
     * must be non-null.
     */
    public static String filterIncludeOnly(String src, String allowedChars)
    {
        StringBuilder result = null;
        
        char cur;
        for (int i = 0; i < src.length(); i++)
        {
            cur = src.charAt(i);
            if (allowedChars.indexOf(cur) >= 0)
            {
                if (result != null)
                    result.append(cur);
            }
            else
            {
                if (result == null)
                {
                    result = new StringBuilder(src.length());
                    if (i > 0)
                        result.append(src.substring(0, i));
                }
            }
        }
        
        if (result != null)
            return result.toString();
        
        return src;
    }
    
    // -------------------------------------------------------------------------------------------
    
    public static boolean empty(String text)
    {
        // Null counts as empty, so callers can test values without a separate null check.
        if (text == null)
            return true;
        return (text.length() == 0);
    }
    
    public static boolean notEmpty(String text)
    {
        return !empty(text);
    }
    
    // -------------------------------------------------------------------------------------------
    
    private static byte[] bytesEncode(CharSequence text, String charset)
    {
        // Any exception, including an unsupported charset or a null text, is swallowed and
        // reported as a null result.
        try
        {
            return text.toString().getBytes(charset);
        }
        catch (Exception ex)
        {}
        return null;
    }
    
    public static byte[] bytesAscii(CharSequence text)
    {
        return bytesEncode(text, "US-ASCII");
    }
    
    public static byte[] bytesUtf8(CharSequence text)
    {
        return bytesEncode(text, "UTF-8");
    }
    
    public static String stringFromBytesUtf8(byte[] data)
    {
        return stringFromBytes(data, "UTF-8");
    }
    
    /**
     * Logs and returns null on any failure rather than propagating it, so callers must handle a
     * null result.
     */
    public static String stringFromBytes(byte[] data, String charset)
    {
        try
        {
            return new String(data, charset);
        }
        catch (Exception ex)
        {
            Log.e("StringUtil", "stringFromBytes", ex);
        }
        return null;
    }
    
    public static String urlEncode(String url)
    {
        try
        {
            // Uses the form-encoding rules of URLEncoder, so spaces become '+'. If encoding
            // throws, the input is returned unencoded.
            return URLEncoder.encode(url, "UTF-8");
        }
        catch (Exception ex)
        {}
        return url;
    }
    
    /**
     * Percent-encodes the UTF-8 bytes of text. Only letters, digits and "_~-." pass through,
     * spaces become '+', and every other byte becomes %XX in uppercase hex. Unlike URLEncoder,
     * this leaves '~' unescaped and escapes '*'. For example, "a b" gives "a+b" and "é" gives
     * "%C3%A9".
     */
    public static String urlEncode2(String text)
    {
        try
        {
            final byte[] bytes = text.getBytes("UTF-8");
            // Decoding the UTF-8 bytes as ISO-8859-1 maps each byte to one char in 0..255, so the
            // loop below sees individual bytes and each escape covers exactly one byte.
            final String bytesAsString = new String(bytes, "ISO-8859-1");
            
            final StringBuilder result = new StringBuilder();
            char c;
            for (int i = 0; i < bytesAsString.length(); i++)
            {
                c = bytesAsString.charAt(i);
                if (c == ' ')
                {
                    result.append('+');
                }
                else if (c == '_' || c == '~' || c == '-' || c == '.')
                {
                    result.append(c);
                }
                else if (c >= '0' && c <= '9' ||
                         c >= 'a' && c <= 'z' ||
                         c >= 'A' && c <= 'Z')
                {
                    result.append(c);
                }
                else
                {
                    result.append('%');
                    // The value is at most 255 here, so "%02X" always produces exactly two hex
                    // digits.
                    result.append(String.format("%02X", (int) c));
                }
            }
            
            return result.toString();
        }
        catch (Exception ex)
        {
            Log.e("urlEncode", "Exception", ex);
            return text;
        }
    }
    
    // -------------------------------------------------------------------------------------------
    
    public static String md5(String text)
    {
        // Null input, an unavailable MD5 provider or a failed encoding all give null instead of an
        // exception.
        if(text == null) return null;
        
        MessageDigest md = null;
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex)
        {}
        if (md == null)
            return null;
        
        // Hashes the UTF-16 bytes of the text
        byte[] bytes = null;
        try
        {
            // Java's "UTF-16" encoder writes a big-endian byte order mark before the text, so the
            // digest covers those two extra bytes. It therefore differs from an MD5 of the UTF-8
            // or UTF-16LE bytes.
            bytes = text.getBytes("UTF-16");
        }
        catch (Exception ex)
        {}
        if (bytes == null)
            return null;
        
        // Clearing the digest before use makes the result depend only on these bytes.
        md.reset();
        // A 16-byte digest becomes a 32-character lowercase hex string, with any leading zeros
        // kept by toHexString.
        return toHexString(md.digest(bytes));
    }
    
    // -------------------------------------------------------------------------------------------
    
    
    public static String join(String[] items, String divider)
    {
        // A null array gives null and an empty one gives "". An empty divider is treated like
        // null, so items are simply concatenated. Null elements are appended as the text "null" by
        // StringBuilder.
        if(items == null) return null;
        if(items.length == 0) return "";
        
        StringBuilder result = new StringBuilder();
        
        if(divider != null && divider.length() == 0) divider = null;
        
        for (int i = 0; i < items.length; i++)
        {
            if (i > 0 && divider != null)
            {
                result.append(divider);
            }
            result.append(items[i]);
        }
        
        return result.toString();
    }
    
    // -------------------------------------------------------------------------------------------
    
    public static String getTopDomain(String domain)
    {
        if (domain == null)
            return null;
        
        int prefixEnd = domain.lastIndexOf('.');
        if (prefixEnd <= 0)
            return domain;
        
        int dot = -1;
        int nextStart = 0;
        while (true)
        {
            dot = domain.indexOf('.', nextStart);
            if (dot >= prefixEnd)
                break;
            nextStart = dot + 1; // skip
        }
        return domain.substring(nextStart);
    }
    
    /**
     * Replaces len characters from start with replace, after clamping start into 0..length-1 and
     * shortening len so it ends before the last index. For example, on "abcdef", start 2 and len 2
     * give "ab"+replace+"ef". Start 2 with len 10 shortens len to 3, so nextStart is 5 and the
     * result is "ab"+replace+"f".
     */
    public static String replace(String src, int start, int len, String replace)
    {
        StringBuilder result = new StringBuilder();
        if (start < 0)
            start = 0;
        else if (start >= src.length())
            start = src.length() - 1;
        
        if ((start + len) >= src.length())
            len = src.length() - start - 1;
        
        // Before:
        if (start > 0)
            result.append(src.substring(0, start));
        
        // Add replace:
        result.append(replace);
        
        // After:
        int nextStart = start + len;
        // The tail is appended whenever characters remain after nextStart.
        if (nextStart < src.length())
            result.append(src.substring(nextStart));
        
        return result.toString();
    }
    
    // -------------------------------------------------------------------------------------------
    
    public static long longHashCode(String str)
    {
        // Passes the string length together with String.hashCode to Convert.toLong, so strings of
        // different lengths with equal hash codes can still yield different values. A null str
        // throws.
        return Convert.toLong(str.length(), str.hashCode());
    }
    
    // -------------------------------------------------------------------------------------------
    
    public static char hex(int d)
    {
        // Maps 0..15 to '0'-'9' and 'a'-'f'. Negative values give '<' and values above 15 give
        // '>', so out-of-range input is visible in the output instead of throwing.
        if (d < 10)
        {
            if (d < 0)
                return '<';
            return (char)('0' + (char)d);
        }
        if (d <= 15)
        {
            return (char)('a' + (char)(d - 10));
        }
        return '>';
    }
    
    /**
     * A length of zero or less, or one not below data.length, means the whole array. Each byte
     * becomes two lowercase hex characters.
     */
    public static String toHexString(byte[] data, int length)
    {
        if (length <= 0 || data.length <= length)
            length = data.length;
        
        final StringBuilder sb = new StringBuilder(length * 2);
        
        int b;
        for (int i = 0; i < length; i++)
        {
            b = data[i];
            // Masking before the shift removes the sign extension of the byte. For example, the
            // byte 0xA5 (-91) gives (0xA0)>>4 = 10, which is 'a', and a low nibble of 5, giving
            // "a5".
            sb.append(StringUtil.hex((b & 0xF0) >> 4));
            sb.append(StringUtil.hex(b & 0x0F));
        }
        
        return sb.toString();
    }
    
    public static String toHexString(byte[] data)
    {
        // BigInteger with signum 1 treats the bytes as an unsigned magnitude, which drops leading
        // zero bytes. The zero-padded width of two characters per byte restores them, so {0x00,
        // 0x1F} formats as "001f".
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }
    
    // -------------------------------------------------------------------------------------------
    
    public static String s(String v1, String v2)
    {
        // Returns the first argument that is neither null nor empty, falling back to "" so callers
        // never receive null.
        if(v1 != null && v1.length() > 0) return v1;
        if(v2 != null && v2.length() > 0) return v2;
        return "";
    }
    
    public static String s(String v1, String v2, String v3)
    {
        if(v1 != null && v1.length() > 0) return v1;
        if(v2 != null && v2.length() > 0) return v2;
        if(v3 != null && v3.length() > 0) return v3;
        return "";
    }
    
    // -------------------------------------------------------------------------------------------
    
    public static String optString(JSONObject json, String name)
    {
        // isNull is true both for an absent key and for JSON null, and both map to Java null here.
        // Without this check, optString would turn a JSON null into a string.
        if(json.isNull(name))
            return null;
        
        return json.optString(name, null);
    }
    
    // -------------------------------------------------------------------------------------------
    
    private static String adjustNumberLen(String num, int minLen)
    {
        // Left-pads with zeros to minLen. For example, "7" with minLen 3 becomes "007", while
        // strings already at or above minLen are returned as is.
        if (num.length() >= minLen)
            return num;
        
        StringBuilder result = new StringBuilder(minLen);
        for (int i = minLen - num.length(); i > 0; i--)
        {
            result.append('0');
        }
        result.append(num);
        
        return result.toString();
    }
    
    public static String longToString(long v, int minLen)
    {
        // With minLen 0, a zero value is rendered as an empty string rather than "0". Any positive
        // minLen keeps the digit and pads it, so longToString(42, 5) gives "00042".
        if (v == 0 && minLen == 0)
            return "";
        
        return adjustNumberLen(String.valueOf(v), minLen);
    }
    
    public static String intToString(int v, int minLen)
    {
        // Same rule as longToString: zero with minLen 0 becomes "".
        if (v == 0 && minLen == 0)
            return "";
        
        return adjustNumberLen(String.valueOf(v), minLen);
    }
    
    // -------------------------------------------------------------------------------------------
    
    public static char charAt(String text, int index)
    {
        // Null text or an index outside the string gives the char value 0 instead of an exception,
        // so 0 doubles as "no character".
        if (text == null)
            return 0;
        
        if (index < 0)
            return 0;
        
        if (index >= text.length())
            return 0;
        
        return text.charAt(index);
    }
    
    /**
     * Counts line breaks in text from start to end inclusive, treating each unbroken run of '\n'
     * and '\r' as one. For example, "a\r\nb\n\nc" over its full range gives 2. Both bounds must be
     * valid indexes, since end is read directly.
     */
    public static int lineShiftMeaning(String text, int start, int end)
    {
        int val = 0;
        
        char c;
        boolean newEnd = false;
        for (int i = start; i <= end; i++)
        {
            c = text.charAt(i);
            if (c == '\n' || c == '\r')
            {
                if (!newEnd)
                {
                    val++;
                    newEnd = true;
                }
            }
            else
            {
                newEnd = false;
            }
        }
        
        return val;
    }
    
    // -------------------------------------------------------------------------------------------
    
    public static void _tests()
    {
        // Self-checks for trim that throw RuntimeException at the first mismatch, covering
        // digit-only input, digits on either or both sides, empty and null input, and single-sided
        // trimming.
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
        if (null != trim(null, "1234567890"))
            throw new RuntimeException();
        
        if (!"abc5".equals(trim("2abc5", "1234567890", true, false)))
            throw new RuntimeException();
        if (!"2abc".equals(trim("2abc5", "1234567890", false, true)))
            throw new RuntimeException();
        if (!"2abc5".equals(trim("2abc5", "1234567890", false, false)))
            throw new RuntimeException();

    }
    
    public static String trim(String text, String trimChars)
    {
        // Trims on both sides.
        return trim(text, trimChars, true, true);
    }
    
    /**
     * Removes characters that belong to the trimChars set, from the left, the right, or both. Null
     * or empty text or trimChars returns text unchanged. When nothing is removed, the same
     * instance comes back.
     */
    public static String trim(String text, String trimChars, boolean left, boolean right)
    {
        if (text == null || text.length() == 0 ||
            trimChars == null || trimChars.length() == 0)
            return text;
        
        int start = 0;
        int end = text.length() - 1;
        int endOriginal = end;
        
        if (left)
        {
            while (start < text.length() && trimChars.indexOf(text.charAt(start)) >= 0)
                start++;
            
            // If the left scan consumed every character, the whole string was trim characters.
            if (start != 0 && start >= text.length())
                return "";
        }

        if (right)
        {
            // The end > start bound stops the right scan at the first kept character, or at index
            // 0 when left trimming is off.
            while (end > start && trimChars.indexOf(text.charAt(end)) >= 0)
                end--;
        
            // Reaching here with a trim character still at end means only right trimming ran and
            // the whole string matched. For example, trim("457", digits, false, true) stops at
            // index 0 on '4' and returns "".
            if (end != endOriginal && trimChars.indexOf(text.charAt(end)) >= 0)
                return "";
        }
        
        if (start != 0 || end != endOriginal)
        {
            text = text.substring(start, end + 1);
        }
        
        return text;
    }
    
    // -------------------------------------------------------------------------------------------
    
    public static String escapeHtml(String text)
    {
        // Null gives null. Otherwise it escapes the HTML-special characters, turns newlines into
        // "<br>", and writes any character outside printable ASCII as a decimal reference. This
        // makes it a rough inverse of dropHtml.
        if (text == null)
            return null;
        final StringBuilder result = new StringBuilder();
        withinStyle(result, text, 0, text.length());
        
        return result.toString();
    }
    
    private static void withinStyle(StringBuilder result, CharSequence text, int start, int end)
    {
        char c;
        for (int i = start; i < end; i++)
        {
            c = text.charAt(i);
            if (c == '<')
            {
                result.append("&lt;");
            }
            else if (c == '>')
            {
                result.append("&gt;");
            }
            else if (c == '\n')
            {
                result.append("<br>");
            }
            else if (c == '&')
            {
                result.append("&amp;");
            }
            else if (c <= 126 && c >= 32)
            {
                if (c == ' ')
                {
                    // Runs of spaces: all but the last become &nbsp;
                    while (i + 1 < end && text.charAt(i + 1) == ' ')
                    {
                        result.append("&nbsp;");
                        i++;
                    }

                    result.append(' ');
                }
                else
                {
                    result.append(c);
                }
            }
            else
            {
                // Each UTF-16 char is written on its own, so 'é' becomes "&#233;", tab and '\r'
                // become numeric references, and a surrogate pair becomes two separate references.
                result.append("&#");
                result.append((int) c);
                result.append(";");
            }
        }
    }
    
    // -------------------------------------------------------------------------------------------
    
    public static boolean isEmail(String strEmail)
    {
        // Null or empty input is rejected before matching. Otherwise the whole string must match
        // Android's Patterns.EMAIL_ADDRESS, not merely contain an address.
        if(TextUtils.isEmpty(strEmail))
            return false;
        else
        {
            Pattern p_host = Patterns.EMAIL_ADDRESS;
            Matcher m_host = p_host.matcher(strEmail);
            return m_host.matches();
        }
    }

    // -------------------------------------------------------------------------------------------

    public static String s(String value)
    {
        // Converts null to "" and passes every other value through unchanged.
        if(value != null)
            return value;
        return "";
    }

    public static String safeString(String value)
    {
        // Alias of s(String): null becomes "".
        return s(value);
    }
    // -------------------------------------------------------------------------------------------
}
