/*
 * Builds a phone entry from the PHONE field by dropping its first and last characters and
 * splitting the rest on ';' into address id, extension type, extension and PBX node id.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.sys.StringExt;

public class UCPhone extends UCPhoneBase {
	
	public long PhoneAddrID;


	public UCPhone(Map phone) {
		super();
		String phoneEnc = phone.Get("PHONE");
		String enc = phoneEnc.substring(1, phoneEnc.length() - 1);
		String [] parts = StringExt.Split(enc, ';');	
		PhoneAddrID = Long.parseLong(parts[0]);
		ExtType = Integer.parseInt(parts[1]);
		Extension = parts[2];
		PBXNodeID = parts[3];   	
	}
	
}
