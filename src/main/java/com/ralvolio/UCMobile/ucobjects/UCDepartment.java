/*
 * Parses one department from a message map. DEPARTMENTS, with its first and last characters
 * dropped, holds id;name;flag, where a flag of "Y" marks child departments.
 */
package com.ralvolio.UCMobile.ucobjects;

import com.ralvolio.UCMobile.sys.StringExt;

public class UCDepartment {
	public String Name;
	public boolean Childs;
	public long Id;
	public long ParentId;
	public UCDepartment(Map m) {
		String deps = m.Get("DEPARTMENTS");
		String [] s = StringExt.Split(deps.substring(1, deps.length() - 1), ';');	
		Id = Long.parseLong(s[0]);
		Name = s[1];
		Childs = s[2].equals("Y");
		ParentId = Long.parseLong(m.Get("PARENTID"));
	}

}
