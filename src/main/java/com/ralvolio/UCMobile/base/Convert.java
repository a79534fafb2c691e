/*
 * Static helpers that combine ints into a long, cast without throwing, and parse numbers with a
 * fallback default.
 */
package com.ralvolio.UCMobile.base;

/*
 * Generic helper class for conversions
 * @class Convert
 *
 */
public class Convert
{
	// combines two ints into a long: hi in the upper 32 bits, lo in the lower 32 bits
	public static long toLong(int hi, int lo)
	{
	    // Masking stops sign extension: hi=1, lo=-1 gives 0x1FFFFFFFF, whereas an unmasked lo
	    // would fill the upper half with ones.
	    return Long.rotateLeft(hi & 0xFFFFFFFFL, 32) | (lo & 0xFFFFFFFFL);
	};
    
	/**
	 * A null value fails isInstance and gives null.
	 */
	public static <T> T tryCast(Object value, Class<T> type) 
	{
		return type.isInstance(value) ? type.cast(value) : null;
	}

	/**
	 * Null, empty, malformed or out-of-range text returns defaultValue; "2147483648" overflows
	 * int, so it returns the default.
	 */
	public static Integer tryParseInt(String value, Integer defaultValue) 
	{
	    try 
	    {
	        return Integer.parseInt(value);
	    } 
	    catch (Exception e) 
	    {
	        return defaultValue;
	    }
	}

	public static Long tryParseLong(String value, Long defaultValue) 
	{
	    try 
	    {
	        return Long.parseLong(value);
	    } 
	    catch (Exception e) 
	    {
	        return defaultValue;
	    }
	}

	public static Double tryParseDouble(String value, Double defaultValue) 
	{
	    try 
	    {
	        return Double.parseDouble(value);
	    } 
	    catch (Exception e) 
	    {
	        return defaultValue;
	    }
	}
	
	public static Float tryParseFloat(String value, Float defaultValue) 
	{
	    try 
	    {
	        return Float.parseFloat(value);
	    } 
	    catch (Exception e) 
	    {
	        return defaultValue;
	    }
	}
		
}
