/*
 * Parses one LISTOUTCALL entry. The CALL value loses its outer characters and is split on ';', and
 * ApplyParamArray fills the fields from the pieces. Calls from this class are marked outgoing and
 * not missed.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.sys.StringExt;

public class UCResponse_LISTOUTCALLITEM extends UCCallHistory
{

   // LISTOUTCALL Response item

   public UCResponse_LISTOUTCALLITEM(Map dict, UCMobileRC rc)
   {
      super(rc);
      String outcall = dict.Get("CALL");

      String strlist = outcall.substring(1, outcall.length() - 1); // Remove Brackets
      ApplyParamArray(StringExt.Split(strlist, ';'));
   }

   // Fills in the values from a pre-filled array
   protected  void ApplyParamArray(String[] data)
   {
      Incoming = false;

      // Needs at least five fields, and fields 0 and 4 must be numeric, or the parse throws.
      CallId = Long.parseLong(data[0]);

      Number = data[1];
      CallerId = data[2];
      Date = data[3];
      Duration = Long.parseLong(data[4]);

      Missed = false;
   }
}
