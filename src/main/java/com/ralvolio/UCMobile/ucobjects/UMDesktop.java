/*
 * Maps the integers 0, 1 and 2 to three desktop constants and back. getInt returns the number
 * given at construction, and fromInt reverses it for 0 to 2.
 */
package com.ralvolio.UCMobile.ucobjects;

public enum UMDesktop
{

   DESKTOP_STANDARD(0),
   DESKTOP_ADVANCED(1),
   DESKTOP_UNIFIED(2);

   private int _val;

   UMDesktop(int num)
   {
      _val = num;
   }

   public int getInt()
   {
      return _val;
   }

   /**
    * Any value other than 0, 1 or 2 maps to DESKTOP_UNIFIED.
    */
   public static UMDesktop fromInt(int num)
   {
      switch (num)
      {
         case 0:
            return DESKTOP_STANDARD;
         case 1:
            return DESKTOP_ADVANCED;
         case 2:
            return DESKTOP_UNIFIED;
         default:
            return DESKTOP_UNIFIED;
      }
   }

}
