package com.ralvolio.UCMobile.base;

/*
 * Generic helper class
 * @class DataUtil
 *
 */
public class DataUtil 
{

	/*
	 * Checks s: all its chars must be in bkgChar, at least one char of anyChar
	 * and every char of allChar must occur in s (empty or null sets are skipped)
	 */
	public static boolean contains(String s, String anyChar, String allChar, String bkgChar)
	{
		if(bkgChar!=null&&bkgChar.length()>0)
		{
			// расппознаем только то, что указано в bkgChars
			for(int i=0; i<s.length();i++)
			{
				if(bkgChar.indexOf(String.valueOf(s.charAt(i)))<0)
				{
					return false;
				}
			}
		}

		if(anyChar!=null&&anyChar.length()>0)
		{
			boolean ret=false;
			for(int i=0; i<anyChar.length();i++)
			{
				if(s.indexOf(String.valueOf(anyChar.charAt(i)))>=0)
				{
					ret=true;
					break;
				}		
			}
		
			if(!ret)
		
			{
				return false;
			}
		}

		if(allChar!=null&&allChar.length()>0)
		{
			for(int i=0; i<allChar.length();i++)
			{
				if(s.indexOf(String.valueOf(allChar.charAt(i)))<0)
				{
					return false;
				}		
			}
		}
		return true;
	}

	
	/*
	 * Checks that s is non-empty and consists only of chars from bkgChar
	 */
	public static boolean limitedWith(String s, String bkgChar)
	{
		if(s==null)
		{
			return false;
		}
		if(s.length()==0)
		{
			return false;
		}
		
		if(bkgChar==null)
		{
			return true;
		}
		else
		{
			boolean ret=true;
			
			// расппознаем только то, что указано в bkgChars
			for(int i=0; i<s.length();i++)
			{
				if(bkgChar.indexOf(String.valueOf(s.charAt(i)))<0)
				{
					ret=false;
					break;
				}
			}	
			return ret;
		}	
	}	
}
