/*
 * Parses one entry of a LISTCALL reply into call-history fields. The constructor drops the first
 * and last characters of the CALL value, splits the rest on ';' and passes the pieces to
 * ApplyParamArray. That method reads six fields by index, so a shorter entry throws.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.sys.StringExt;

public class UCResponse_LISTCALLITEM extends UCCallHistory
{
   // LISTCALL Response item

   //Record Line
   //CALLID   ;<LOCATION INFO>;CALLER ID;<DATE>;<DURATION>;<CALLTYPE>

   public UCResponse_LISTCALLITEM(Map dict, UCMobileRC rc)
   {
      super(rc);
      String calllist = dict.Get("CALL");
      String list = calllist.substring(1, calllist.length() - 1); // Remove Brackets

      ApplyParamArray(StringExt.Split(list, ';'));
   }

   protected void ApplyParamArray(String[] data)
   {
      int cat;

      CallId = Long.parseLong(data[0]);
      Number = data[1];                   // Location info
      CallerId = data[2];

      Date = data[3];
      Duration = Long.parseLong(data[4]);

      // Call type
      cat = Integer.parseInt(data[5]);

      // Field 5 is the call type. A value of 3 means outgoing and any other value means incoming,
      // and only 2 marks a missed call; for example, 1 gives incoming and not missed.
      Incoming = cat != 3;

      if (Incoming)
      {
         Missed = (cat == 2);
      }
      else
         Missed = false;
   }
}
