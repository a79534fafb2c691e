/*
 * Builds a mailbox contact from the USERS value of an MBXITEM reply. It strips the outer
 * characters, splits the rest on ';' and reads fields by fixed index. Index 9 is skipped, so at
 * least 15 fields are needed, and non-numeric text in a numeric field throws.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.sys.StringExt;

public class UCResponse_MBXITEM extends UCContactRuntime
{
   // MBXITEM Response item

   public UCResponse_MBXITEM(Map dict, UCMobileRC rc)
   {
      String User = dict.Get("USERS");
      String userdata = User.substring(1, User.length() - 1); // Remove brackets

      String[] userdatalist = StringExt.Split(userdata, ';');

      MailboxID = Long.parseLong(userdatalist[0]);

      Mailbox = userdatalist[1];

      FirstName = userdatalist[2];
      LastName = userdatalist[3];

      LocationID = Long.parseLong(userdatalist[4]);
      LocationName = userdatalist[5];
      LocationType = Integer.parseInt(userdatalist[6]);
      LocationName = UCLocation.TranslateLocation(LocationType, LocationName, rc);

      Availability = (Integer.parseInt(userdatalist[7]) == 0);  // Not 0 =Unavailable

      PhoneStatus = Integer.parseInt(userdatalist[8]);

      // These flags are true for any nonzero value, so "2" also counts as set.
      SMS = Integer.parseInt(userdatalist[10]) != 0;

      LoggedIn = Integer.parseInt(userdatalist[11]) != 0;

      DeskTopAccess = Integer.parseInt(userdatalist[12]);

      AllowLantalk = Integer.parseInt(userdatalist[13]) != 0;
      HideOnSendList = Integer.parseInt(userdatalist[14]) != 0;
   }
}
