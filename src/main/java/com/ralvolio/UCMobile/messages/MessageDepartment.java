package com.ralvolio.UCMobile.messages;

import com.ralvolio.UCMobile.ucobjects.UCDepartment;

/**
 * One department of a GETDEPARTMENTS reply; MessageDepartmentsFinished follows the last one.
 */
public final class MessageDepartment extends Message {
	public UCDepartment department;
	
	public MessageDepartment(UCDepartment department) {
		this.department = department;
	}
}
