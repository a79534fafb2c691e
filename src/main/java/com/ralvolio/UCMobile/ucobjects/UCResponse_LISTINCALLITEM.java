/*
 * Reads a LISTINCALL entry. The inherited constructor's ApplyParamArray call runs this override,
 * which lets the parent fill the shared fields and then marks the call incoming.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.UCMobileRC;

public class UCResponse_LISTINCALLITEM extends UCResponse_LISTOUTCALLITEM
{
   // LISTINCALL Response item

   UCResponse_LISTINCALLITEM(Map dict, UCMobileRC rc)
   {
      super(dict, rc);
   }

   @Override
   protected  void ApplyParamArray(String[] data)
   {
      super.ApplyParamArray(data);

      Incoming = true;
      // This is an exact text comparison, so only "2" marks a missed call.
      Missed = (data[5].compareTo("2") == 0);
   }
}
