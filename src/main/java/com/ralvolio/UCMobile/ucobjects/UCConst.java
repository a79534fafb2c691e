/*
 * Groups the integer codes shared by the UC objects: extension types, call-history masks and
 * kinds, participant kinds, phone states, capability levels and alarm kinds, plus a sort-order
 * enum.
 */
package com.ralvolio.UCMobile.ucobjects;

abstract public class UCConst {
	public static final int EXTTYPE_UNKNOWN = 0;
	public static final int EXTTYPE_INTERNAL = 1;
	public static final int EXTTYPE_EXTERNAL = 2;
	public static final int EXTTYPE_LOCATIONID = 7;
	public static final int EXTTYPE_MAILBOX = 8;
	public static final int EXTTYPE_MAILBOXID = 9;
	public static final int EXTTYPE_VOICEMAIL = 99;
	
	/**
	 * Mask values are distinct powers of two, so they can be combined with bitwise OR; the
	 * CallHistory_ kinds below are plain ordinals and cannot be combined.
	 */
	public static final int CallHistoryMask_Answered = 1;
	public static final int CallHistoryMask_Missed = 2;
	public static final int CallHistoryMask_Outgoing = 4;

	public static final int CallHistory_Answered = 1;
	public static final int CallHistory_Missed = 2;
	public static final int CallHistory_Dialed = 3;
	
	public static final int PARTICIPANT_MAILBOX = 0;
	public static final int PARTICIPANT_GROUP = 1;
	public static final int PARTICIPANT_CONTACT = 2;
	public static final int PARTICIPANT_NUMBER = 3;

	/**
	 * UCContactRuntime.OnThePhone treats both OFFHOOK and BUSY as being on a call.
	 */
	public static final int PHONESTA_IDLE = 1;
	public static final int PHONESTA_OFFHOOK = 2;
	public static final int PHONESTA_BUSY = 3;
	
	public static final int MCAP_STANDARD = 0;
	public static final int MCAP_IM = 3;
	public static final int MCAP_CTI = 1;
	public static final int MCAP_UC = 2;
	public static final int MCAP_UM = 4;
	
	public static final int ALARM_LOCCHANGE = 2;
	public static final int ALARM_OFFHOOK = 1;
	public static final int ALARM_ONHOOK = 0;
	
	public enum SortBy {
		None,
		FirstName,
		LastName,
		MailboxNumber,
		Time
		};


}
