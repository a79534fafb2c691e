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
    * Any value other than 1 or 2, including 0, maps to DESKTOP_UNIFIED, so
    * fromInt(DESKTOP_STANDARD.getInt()) does not return DESKTOP_STANDARD.
    */
   public static UMDesktop fromInt(int num)
   {
      switch (num)
      {
         case 1:
            return DESKTOP_ADVANCED;
         case 2:
            return DESKTOP_UNIFIED;
         default:
            return DESKTOP_UNIFIED;
      }
   }

}
