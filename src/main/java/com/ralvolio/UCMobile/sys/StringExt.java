/*
 * Helpers for numbers, times and lists as text. They zero-pad numbers and clocks, convert between
 * Date and a compact digit-only date string, and join or split on a single character. The date
 * format is built by DateToUCDateInt and read back by UCDateToDate with the same field widths.
 */
package com.ralvolio.UCMobile.sys;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

public class StringExt {
	/**
	 * Returns the default for null or non-numeric input, e.g. "12a" gives _default.
	 */
	public static long getLong(String s, long _default){
		long res = _default;
		try {
			res = Long.valueOf(s);
		} catch (Exception e) {
		}
		return res;
	}

	public static StringBuilder timeString(){
		return StringExt.timeString(new Date());
	}
	
	public static boolean notEmpty(String s){
		return !empty(s);
	}
	public static boolean empty(String s){
		return (s == null || s.length() == 0);
	}
	public static StringBuilder timeString(long ms){
		return StringExt.timeString(new Date(ms));
	}
	/**
	 * Uses the deprecated Date getters, so fields come from the default time zone, e.g. 9:05:07
	 * gives "09:05:07".
	 */
	public static StringBuilder timeString(Date d){
		int h = d.getHours(), m = d.getMinutes(), s = d.getSeconds();
		StringBuilder result = new StringBuilder();
		if (h < 10) result.append('0');
		result.append(h);
		result.append(':');
		if (m < 10) result.append('0');
		result.append(m);
		result.append(':');
		if (s < 10) result.append('0');
		result.append(s);
		return result;
	}
	
	/**
	 * Pads on the left with zeros and never truncates, e.g. ("7", 3) gives "007" and ("1234", 2)
	 * stays "1234".
	 */
	private static String adjustNumberLen(String num, int len){
		if (num.length() >= len) return num;
		StringBuilder result = new StringBuilder(len);
		for (int i=len-num.length() ; i>0 ; i--){ result.append('0'); }
		result.append(num);
		return result.toString();
	}

	public static String LongToString(long n, int numberOfDigits){
		// Zero with a width of 0 gives an empty string instead of "0".
		if (n == 0 && numberOfDigits == 0) return "";
		return adjustNumberLen(String.valueOf(n), numberOfDigits);
	}

	public static String IntToString(int n, int numberOfDigits){
		if (n == 0 && numberOfDigits == 0) return "";
		return adjustNumberLen(String.valueOf(n), numberOfDigits);
	}

	/**
	 * Builds a 12-digit year-month-day-hour-minute string, or 14 digits with seconds. The month is
	 * shifted by one because Calendar counts months from 0, so March becomes "03".
	 */
	private static String DateToUCDateInt(Calendar c, boolean seconds){
		String result = IntToString(c.get(Calendar.YEAR), 4);
		result += IntToString(c.get(Calendar.MONTH) + 1, 2);
		result += IntToString(c.get(Calendar.DAY_OF_MONTH), 2);
		result += IntToString(c.get(Calendar.HOUR_OF_DAY), 2);
		result += IntToString(c.get(Calendar.MINUTE), 2);

		if (seconds) result += IntToString(c.get(Calendar.SECOND), 2);

		return result;
	}
	
	public static String DateToUCDate(Date d, boolean seconds){
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return DateToUCDateInt(c, seconds);
	}
	public static String DateToUCDate(long d, boolean seconds){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(d);
		return DateToUCDateInt(c, seconds);
	}

	public static Date UCDateToDate(String src, boolean seconds){
		return UCDateToDate(src, seconds, null);
	}
	
	/**
	 * Input shorter than 12 characters or containing non-digits makes the method return the epoch,
	 * Date(0). Seconds are read only when requested and at least 14 characters are present. A null
	 * tz keeps the default zone.
	 */
	public static Date UCDateToDate(String src, boolean seconds, TimeZone tz){
		Date dt = new Date(0);
		try {
			String sYear = src.substring(0, 4),
					sMonth = src.substring(4, 6),
					sDay = src.substring(6, 8),
					sHour = src.substring(8, 10),
					sMin = src.substring(10, 12), 
					sSec = "0";

			if (seconds && src.length() >= 14) sSec = src.substring(12, 14);
			
			Calendar myCal = Calendar.getInstance();
			if (tz != null) myCal.setTimeZone(tz);
			myCal.set(Integer.parseInt(sYear),
					  Integer.parseInt(sMonth) - 1, // month is 0 based
					  Integer.parseInt(sDay),
					  Integer.parseInt(sHour),
					  Integer.parseInt(sMin),
					  Integer.parseInt(sSec));

			// Calendar.getInstance starts from the current time, so milliseconds must be cleared
			// or the result would carry them.
			myCal.set(Calendar.MILLISECOND, 0);
			dt = myCal.getTime();	
		} catch (Exception e) {
			System.out.print(e.toString() + "\n");
		}

		return dt;
	}

	/**
	 * Formats the current local time as HH:mm, or HH:mm:ss when seconds is true.
	 */
	public static String GetTimeString(boolean seconds){
		Calendar c = Calendar.getInstance();
		String sResult = "";
		Integer h = new Integer(c.get(Calendar.HOUR_OF_DAY));
		Integer M = new Integer(c.get(Calendar.MINUTE));
		Integer s = new Integer(c.get(Calendar.SECOND));
		
		if(h.intValue() < 10){
			sResult = "0" + h.toString();
		}else{
			sResult = h.toString();	
		}
		
		if(M.intValue() < 10){
			sResult += ":0" + M.toString();
		}else{
			sResult += ":"+M.toString();	
		}

		if (seconds){
			if(s.intValue() < 10){
				sResult += ":0" + s.toString();
			}else{
				sResult += ":" + s.toString();	
			}
		}
		
		return sResult;
	}

	public static String Join(Collection list, char delimeter){
		StringBuilder res = new StringBuilder();
		for (Object obj:list){
			// A delimiter is written only once something is already in the builder, so leading
			// items with empty text leave no delimiter.
			if (res.length() > 0) res.append(delimeter);
			res.append(obj.toString());
		}
		return res.toString();
	}
	public static String Join(Object[] list, char delimeter){
		StringBuilder res = new StringBuilder();
		for (Object obj:list){
			if (res.length() > 0) res.append(delimeter);
			res.append(obj.toString());
		}
		return res.toString();
	}
	public static String Join(Enumeration list, char delimeter){
		StringBuilder res = new StringBuilder();
		while(list.hasMoreElements()){
			Object obj = list.nextElement();
			if (res.length() > 0) res.append(delimeter);
			res.append(obj.toString());
		}
		return res.toString();
	}

	/**
	 * The first pass counts delimiters to size the array, and the second cuts fields. Empty fields
	 * are kept, e.g. "a,,b" gives ["a", "", "b"] and "a," gives ["a", ""].
	 */
	public static String[] Split(String str, char delim){
		int count = 1, pos = 0;
		for (;;){
			pos = str.indexOf(delim, pos);
			if (pos == -1) break;
			count++;
			pos++;
		}
		
		String[] result = new String[count];
		if (count == 1){
			result[0] = str;
		}else{
			int lastPos = 0;
			for (int i=0 ; i<count ; i++){
				pos = str.indexOf(delim, lastPos);
				if (pos == -1) pos = str.length();
				result[i] = str.substring(lastPos, pos);
				lastPos = pos + 1;			
			}
		}
		return result;
	}
	
	
	
}
