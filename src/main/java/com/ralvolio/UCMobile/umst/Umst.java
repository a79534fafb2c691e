/*
 * Builds tag-delimited command strings, sends them through a ThreadSocket, and parses flat
 * tag/value replies into a Map. Most command methods start from the cached MBXID tag that
 * mailboxIdParam produces. Three FIFO queues (phone formatting, mailbox search and mailbox get)
 * pair each request with the reply that answers it. A request is appended before it is sent and
 * removed again if sending fails. The matching handler pops the head and runs the caller's
 * callback, so replies must arrive in the order the requests were sent. The class also keeps a
 * clock offset to the server so times can be converted both ways.
 */
package com.ralvolio.UCMobile.umst;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.ThreadSocket;
import com.ralvolio.UCMobile.UCMobileRC;
import com.ralvolio.UCMobile.smartcalls.SmartCalls;
import com.ralvolio.UCMobile.sys.BadParamException;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.sys.UCCrypt;
import com.ralvolio.UCMobile.ucobjects.Map;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.Vector;

public final class Umst {

	/**
	 * Every send and the secure upgrade go through this socket. While it is null or disconnected
	 * they log the cause and return false.
	 */
	private ThreadSocket _sock;
	/**
	 * mailboxIdParam reads this on every command build, so a new value shows up in the next
	 * command without any other call. UCAlarm writes the raw number into its DATA field instead.
	 */
	public long mailboxId = 0;
	/**
	 * Starts at 0, matching the default mailboxId. While mailboxId stays 0, mailboxIdParam returns
	 * the initial mailboxIdStringCached and no MBXID tag is added.
	 */
	private long mailboxIdCached = 0;
	private String mailboxIdStringCached = "";
	
	/**
	 * Server clock minus local clock, in milliseconds. It stays 0 until timeServerSet is called,
	 * so the conversions leave times unchanged. If the server is at 10,000 and the local clock at
	 * 9,000, the offset is 1,000.
	 */
	long   timeDifference = 0;

	/**
	 * A null company or mailbox override makes getCpy and getMbx fall back to the Cfg values.
	 */
	private String  _cpy = null;
	private String  _mbx = null;
	private String  _firstName = null;
	private String  _lastName = null;
	private String  _fullName = null;

	/**
	 * Created lazily by PhoneFormat. formattedNumber returns at once while it is null, and
	 * otherwise pops one envelope per reply.
	 */
	private Vector<PhoneFormatEnvelop> queuePhoneFormat = null;
	public boolean changeStatusAllowed = true;
	
	/**
	 * Each search request is appended here, UCSearchMailboxAdd fills the head's result, and
	 * UCSearchMailboxDone pops the head.
	 */
	private Vector<SearchMailboxRequest> queueSearchMailbox = new Vector<SearchMailboxRequest>();
	/**
	 * UCGetMailbox appends to this queue and UCGetMailboxDone pops the head, so replies must come
	 * back in send order.
	 */
	private Vector<SearchMailboxRequest> queueGetMailbox    = new Vector<SearchMailboxRequest>();
	
	private IUmstLink  _link;
	private UCMobileRC _rc;
	private Cfg        _cfg;
	
	/**
	 * The socket is not set here; setThreadSocket must be called before any request can be sent.
	 */
	public Umst(IUmstLink link, UCMobileRC rc, Cfg cfg) {
		super();
		_link = link;
		_rc = rc;
		_cfg = cfg;
	}
	
	/**
	 * getFullName uses these values, and a null or empty part is skipped there.
	 */
	public void setName(String first, String last, String full) {
		_firstName = first;
		_lastName  = last;
		_fullName  = full;
	}
	
	/**
	 * A non-empty full name wins. Otherwise the result is "mailbox:" followed by the first and
	 * last names with single spaces. For example, mailbox "204", first "Ann" and no last name give
	 * "204: Ann"; with both names missing the result is "204:".
	 */
	public String getFullName() {
		if (_fullName != null && _fullName.length() > 0) {
			return _fullName;
		}
		
		StringBuilder sb = new StringBuilder(); 
		sb.append(getMbx());
		sb.append(':');
		
		boolean first = _firstName != null && _firstName.length() > 0;
		boolean last  = _lastName != null && _lastName.length() > 0;
		
		if (first || last) { 
			sb.append(' ');
		}
		if (first) sb.append(_firstName);
		if (first && last) { 
			sb.append(' ');
		}
		if (last) sb.append(_lastName);
		
		return sb.toString();
	}
	
	public void setCpy(String value) {
		_cpy = value;
	}
	
	/**
	 * Only null falls back to the configured company; an empty string set through setCpy is
	 * returned as it is.
	 */
	public String getCpy() {
		if (_cpy != null) {
			return _cpy;
		}
		return _cfg.userCompany;
	}
	
	public void setMbx(String value) {
		_mbx = value;
	}
	
	/**
	 * As with getCpy, only null falls back to the configured mailbox.
	 */
	public String getMbx() {
		if (_mbx != null) {
			return _mbx;
		}
		return _cfg.userMailbox;
	}
	
	/**
	 * Handles the server response to the FORMATPHONENUMBER command
	 * @param map result
	 */
	@SuppressWarnings("boxing")
	public void formattedNumber(Map map) {
		// No request was ever queued, so there is nothing to pair this reply with.
		if (queuePhoneFormat == null) {
			return;
		}
		
		try {
			// The number counts as found when the reply carries a non-empty EXT value.
			boolean found = map.Get("EXT").length() > 0;
			String formatted = map.Get("FORMATTEDNUMBER");
			// On an empty queue firstElement throws NoSuchElementException. The catch below then
			// drops the reply without calling anyone.
			PhoneFormatEnvelop pfe = queuePhoneFormat.firstElement();
			// The head is removed before the callback runs. It is therefore gone even if the
			// callback throws, and a request the callback queues goes behind any others.
			queuePhoneFormat.removeElementAt(0);
			pfe.callback.PhoneFormatResult(pfe.phoneOriginal, pfe.title, formatted, found, pfe.tag);
		}
		catch (NoSuchElementException e) { /* do nothing */ }
	}
	
	public long timeServer() {
		// Current local time shifted into server time by the stored offset.
		return System.currentTimeMillis() + timeDifference;
	}
	
	public void timeServerSet(Date time) {
		// If the server reports 12:00:05 while the local clock reads 12:00:00, the offset becomes
		// +5000 ms.
		timeDifference = time.getTime() - System.currentTimeMillis();
	}
	
	public long timeServer(long ms) {
		// Converts a local millisecond timestamp to server time using the same offset.
		return ms + timeDifference;
	}
	
	public Date timeLocal(Date server) {
		// The inverse of timeServer: subtracting the offset turns a server Date back into local
		// time.
		return new Date(server.getTime() - timeDifference);
	}
	
	private String mailboxIdParam() {
		// The string is rebuilt only when the id has changed. For example, an id of 42 gives
		// "<MBXID>42</MBXID>" and the string is reused until the id changes again.
		if (mailboxId != mailboxIdCached) {
			mailboxIdCached = mailboxId;			 
			mailboxIdStringCached = "<MBXID>" + String.valueOf(mailboxIdCached) + "</MBXID>";
		}
		return mailboxIdStringCached;
	}
	
	//---------------------------------------------<LOG>-------------------------------------------
	private void Log(String message) {
		Log(false, message);
	}
	
	private void Log(boolean error, String message) {
		// All logging goes to the link; the flag marks error entries.
		_link.umstLog(error, message);
	}
	
	//---------------------------------</LOG>----------------------------------------------------------------
	
	//---------------------------------<SOCKET>--------------------------------------------------------
	public void setThreadSocket(ThreadSocket value) {
		_sock = value;
	}
	
	/**
	 * Returns false for a missing socket, a disconnected socket or any exception. Otherwise it
	 * returns the socket's own result.
	 */
	public boolean TransformToSecured() { 
		try {
			if (_sock == null) {
				Log("Sec: thrSocket == null, exiting...");
				return false;
			}
			if (!_sock.isConnected()) {
				Log("Sec: thrSocket not connected, exiting...");
				return false;
			}
			return  _sock.TransformToSecured();
		}
		catch (Exception e) {
			Log("TransformToSecured() exception: " + e.toString());
			return false;
		}
	}
	
	/**
	 * True means only that the socket accepted the message for scheduling, not that a reply came
	 * back. Callers that queue a pending entry use a false result to remove it again.
	 */
	public boolean UCRequestSend(String msg, boolean responseWanted) { 
		try {
			if (_sock == null) {
				Log("Snd: thrSocket == null, exiting...");
				return false;
			}
			if (!_sock.isConnected()) {
				Log("Snd: thrSocket not connected, exiting...");
				return false;
			} 

			// responseWanted only picks the second argument given to the socket.
			_sock.SendScheduled(msg, responseWanted ? 30 : 0);

			return true;
		}
		catch (Exception e) {
			Log("UCRequestSend() exception: " + e.toString());
			return false;
		}
	}
	
	/**
	 * Returns null in case of parsing error.
	 */
	public Map UCResponseParse(String response) {
		// The scan is flat: each top-level <NAME>value</NAME> pair becomes one map entry. For
		// example, "<CMD>X</CMD><EXT>12</EXT>" yields CMD=X and EXT=12. An empty response skips
		// the loop and returns an empty map, not null.
		Map map = new Map();
		 
		int offsetIndex = 0;
		// The loop stops once fewer than two characters remain, so a single trailing character is
		// ignored.
		while (offsetIndex + 1 < response.length()) {
			try {
				
				int tagOpenIndex   = response.indexOf('<', offsetIndex);
				// Any text after the last pair that contains no '<' fails the whole parse.
				if (tagOpenIndex < 0) throw new BadParamException();
				
				int tagFirstChar   = tagOpenIndex + 1;
				int tagCloseIndex  = response.indexOf('>', tagFirstChar);
				// Rejects an empty tag "<>" as well as a '<' with no '>' after it.
				if (tagCloseIndex <= tagFirstChar) throw new BadParamException();
				
				String tagName = response.substring(tagFirstChar, tagCloseIndex);
				
				// The value runs to the first matching close tag, so inner tags stay in the value
				// text. For example, "<SYSDATA><CMD>VOIPX</CMD></SYSDATA>" stores SYSDATA as
				// "<CMD>VOIPX</CMD>".
				String closeTagName = "</" + tagName + ">";
				int    valueStart = tagCloseIndex + 1;
				int    valueEnd   = response.indexOf(closeTagName, valueStart);
				
				// CHUNKSIZE may be terminated by another opening tag
				if (valueEnd < valueStart) {
					// The value then ends where the next "<CHUNKSIZE>" begins, and scanning
					// resumes just after that opening tag.
					if (closeTagName.equals("</CHUNKSIZE>")) {
						closeTagName = "<CHUNKSIZE>";
						valueEnd = response.indexOf(closeTagName, valueStart);
					}
				}
				if (valueEnd < valueStart) {
					throw new BadParamException();
				}
				
				map.Put(tagName, response.substring(valueStart, valueEnd));
				
				offsetIndex = valueEnd + closeTagName.length();
			}
			catch (BadParamException e) {
				// Without a resource holder the resource name itself is logged. In either case
				// every pair parsed so far is discarded and null is returned.
				if (_rc == null) Log(true, "IDS_ERR_CANTPARSE");
				else Log(true, _rc.str(R.string.IDS_ERR_CANTPARSE));
				return null;
			}
		}
		
		return map;
	}
	
	//---------------------------------</SOCKET>--------------------------------------------------------
	
	//---------------------------------<UMST>--------------------------------------------------------
	private class CmdBuffer {
		private StringBuffer buf = new StringBuffer();
		
		@Override
		public String toString() {
			return buf.toString(); 
		}
		
		public CmdBuffer str(String text) {
			buf.append(text);
			return this;
		}
		
		public CmdBuffer param(String name, String value) {
			buf.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
			return this;
		}
		
		/**
		 * The int overload appends the number's decimal text; UCJoinConference uses it for TYPE.
		 */
		public CmdBuffer param(String name, int value) {
			buf.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
			return this;
		}
	}

	/**
	 * Like most command methods here, this ignores the send result, so a failure shows only in the
	 * log.
	 */
	public void UCGroupAdd(long groupNumber, String groupName, boolean notification) {
		CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>ADDGROUP</CMD>");
		cmd.str(mailboxIdParam());
		cmd.param("GROUPNUMBER", String.valueOf(groupNumber));
		cmd.param("GROUPNAME", groupName);
		cmd.param("NOTIFICATION", notification ? "1" : "0");
	    UCRequestSend(cmd.toString(), true);
	}	
	
	public void UCGroupChangeName(long groupId, String groupName) {
		CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>RENAMEGROUP</CMD>");
		cmd.str(mailboxIdParam());
		cmd.param("GROUPID", String.valueOf(groupId));
		cmd.param("GROUPNAME", groupName);
	    UCRequestSend(cmd.toString(), true);
	}
	
	public void UCGroupChangeNotification(long groupId, boolean notification) {
		CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>UPDATENOTIFGROUPS</CMD>");
		cmd.str(mailboxIdParam());
		cmd.param("MBX", getMbx());
		// The value packs the id and flag as "id;flag". Group 15 with notification on gives
		// "<GROUPS>15;1</GROUPS>".
		cmd.str("<GROUPS>" + String.valueOf(groupId) + (notification ? ";1</GROUPS>" : ";0</GROUPS>"));
	    UCRequestSend(cmd.toString(), true);
	}

	public void UCGroupDelete(long groupId) {
		CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>DELGROUP</CMD>");
		cmd.str(mailboxIdParam());
		cmd.param("GROUPID", String.valueOf(groupId));
	    UCRequestSend(cmd.toString(), true);
	}	
    
	/**
	 * Returns the exact request text when it was handed to the socket, or "*err*" when sending
	 * failed.
	 */
	public String UCSetLocation(UCCurrentLocation location) {
		CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>SETCURRENTLOCATION</CMD>");
		cmd.str(mailboxIdParam());
	
		// When LocFollowCurrent is true, a fixed block of zero and empty fields is sent and the
		// location's other fields are ignored. Otherwise each field is taken from the location.
		if (location.LocFollowCurrent) {
			cmd.str("<LOCFOLLOWCURRENT>0</LOCFOLLOWCURRENT><AVAILABLE>0</AVAILABLE><LOCATIONID>0</LOCATIONID><EXTID>0</EXTID><EXT></EXT><EXTTYPE>0</EXTTYPE><PBXNODEID>0</PBXNODEID><APPEARUNAVAIL>0</APPEARUNAVAIL><FILTERS>0</FILTERS><TILL>0</TILL><TIME></TIME>");
		}
		else {
			cmd.str("<LOCFOLLOWCURRENT>1</LOCFOLLOWCURRENT>");
			// AVAILABLE is written as "0" when Available is true and "1" when it is false.
			cmd.param("AVAILABLE", location.Available ? "0" : "1");
			cmd.param("LOCATIONID", StringExt.LongToString(location.LocationId, 1));
			cmd.param("EXTID", StringExt.LongToString(location.ExtId, 0));
			// With no extension, EXT and EXTTYPE are both sent empty, so ExtType is ignored.
			if (location.Ext != null && location.Ext.length() > 0) {
				cmd.param("EXT", location.Ext);
				cmd.param("EXTTYPE", StringExt.IntToString(location.ExtType, 1));
			}
			else {
				cmd.param("EXT", "");
				cmd.param("EXTTYPE", "");
			}
			cmd.param("PBXNODEID", StringExt.LongToString(location.PbxNodeId, 0));
			cmd.param("APPEARUNAVAIL", location.AppearUnavail ? "1" : "0"); 
			cmd.param("FILTERS", location.Filters ? "1" : "0");
			cmd.param("TILL", StringExt.IntToString(location.Till, 1));
			cmd.param("TIME", location.Time);
		}
		
		String request = cmd.toString();
	    if (UCRequestSend(request, true)) return request;
	    else return "*err*";
	}
	
	/**
	 * With conversion requested, one character above 0xFF switches the whole string to its UTF-8
	 * bytes, each byte read back as one ISO-8859-1 character. For example, "€" (U+20AC) becomes
	 * the three characters 0xE2 0x82 0xAC. Text that is all Latin-1 passes through unchanged. Line
	 * feeds are then replaced by 0x7F, so the message text never holds a 0x0A.
	 */
	private String UCSendLanTalkPrepareText(String text, boolean convertUtfToLcode) {
		boolean hasUnicode = false;
	    if (convertUtfToLcode) {
	      for (int i = 0; i < text.length(); ++i) {
	        char c = text.charAt(i);
	        if (c > (char) 0xff) {
	          hasUnicode = true;
	          break;
	        }
	      }
	    }
	    
	    if (hasUnicode) {
	    	try {
	    		byte[] utf8 = text.getBytes("UTF-8");
	    		text = new String(utf8, 0, utf8.length, "ISO-8859-1");
	    	}
	    	catch (UnsupportedEncodingException e) { /* Not interested */ }
	    }
		
		if (text.indexOf((char) 0x0a) != -1) {
			text = text.replace((char) 0x0a, (char) 0x7f);
		}
		
		return text;
	}

	public void UCSendLanTalkBroadcast(String toAll, boolean sms, boolean extNetwork, boolean needUtfConversion) {
		CmdBuffer cmd = new CmdBuffer();
		String prepared = UCSendLanTalkPrepareText(toAll, needUtfConversion);		
		cmd.str("<CMD>LANBROADCAST</CMD>");
		cmd.str(mailboxIdParam());
	    cmd.param("MSGTEXT", prepared);
	    // Every LanTalk command carries the fixed SUBTEXT value LanTalk.
	    cmd.str("<SUBTEXT>LanTalk</SUBTEXT>");
	    cmd.param("SMS", sms ? "1" : "0");
	    // Sent with responseWanted false, like the other LanTalk sends.
	    UCRequestSend(cmd.toString(), false);
	}

	public void UCSendLanTalkGroup(long groupId, String message, boolean sms, boolean extNetwork, boolean needUtfConversion) {
		CmdBuffer cmd = new CmdBuffer();
		String prepared = UCSendLanTalkPrepareText(message, needUtfConversion);
		cmd.str("<CMD>LANMSGTOGROUP</CMD>");
		cmd.str(mailboxIdParam());
	    cmd.param("GROUPID", String.valueOf(groupId));
	    cmd.param("MSGTEXT", prepared);
	    cmd.str("<SUBTEXT>LanTalk</SUBTEXT>");
	    cmd.param("SMS", sms ? "1" : "0");
	    UCRequestSend(cmd.toString(), false);
	}	

	public void UCSendLanTalk(String toUser, String message, boolean sms, boolean extNetwork, boolean needUtfConversion) {
		CmdBuffer cmd = new CmdBuffer();
		String prepared = UCSendLanTalkPrepareText(message, needUtfConversion);
		cmd.str("<CMD>LANMSG</CMD>");
		cmd.str(mailboxIdParam());
	    cmd.param("MBXTO", toUser);
	    cmd.param("MSGTEXT", prepared);
	    cmd.str("<SUBTEXT>LanTalk</SUBTEXT>");
	    cmd.param("SMS", sms ? "1" : "0");
	    cmd.str("<MOBILEADDR></MOBILEADDR>");
	    UCRequestSend(cmd.toString(), false);
	}

	public void UCDeleteCall(boolean incoming, long callId) {
		CmdBuffer cmd = new CmdBuffer();
	    // The direction flag picks DELINCALL or DELOUTCALL as the command name.
	    cmd.param("CMD", incoming ? "DELINCALL" : "DELOUTCALL");
	    cmd.str(mailboxIdParam());
	    cmd.param("CALLID", String.valueOf(callId));
	    UCRequestSend(cmd.toString(), true);
	}

	public void UCVoiceMail(String pilot, int pilotExtType, String pilotExtPbxNode, boolean autoredirect) {
		CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>AUTOTUILOGIN</CMD>");
		cmd.str(mailboxIdParam());
		// These values are concatenated directly rather than through param, but the tag form is
		// the same.
		cmd.str("<EXT>" + pilot + "</EXT>");
		cmd.str("<EXTTYPE>" + String.valueOf(pilotExtType) + "</EXTTYPE>");
		cmd.str("<PBXNODEID>" + pilotExtPbxNode + "</PBXNODEID>");
		// The flag becomes PREAUTHORIZED 1 or 0.
		cmd.str(autoredirect ? "<PREAUTHORIZED>1</PREAUTHORIZED>" : "<PREAUTHORIZED>0</PREAUTHORIZED>");
	    UCRequestSend(cmd.toString(), false);
	}

	public void UCCall(String fromExt, int fromExtType, String fromExtPbxNodeId, String toExt, int toExtType, String toExtPbxNode, boolean callRec) {
		CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>CALL</CMD>");
		cmd.str(mailboxIdParam());
		cmd.str("<EXT>" + fromExt + "</EXT>");
		cmd.str("<EXTTYPE>" + String.valueOf(fromExtType) + "</EXTTYPE>");
		cmd.str("<PBXNODEID>" + fromExtPbxNodeId + "</PBXNODEID>");
		cmd.str("<NUM>" + toExt + "</NUM>");
		cmd.str("<DESTEXTTYPE>" + String.valueOf(toExtType) + "</DESTEXTTYPE>");
		cmd.str("<DESTPBXNODEID>" + toExtPbxNode + "</DESTPBXNODEID>");
		cmd.str(callRec ? "<STARTRECORD>1</STARTRECORD>" : "<STARTRECORD>0</STARTRECORD>");
	    UCRequestSend(cmd.toString(), false);
	}

	public void UCGetGeoMailbox(long mailboxId) {
		// The parameter shadows the field, so MAILBOXPOSITION carries the argument, while MBXID
		// still comes from the field.
		UCRequestSend("<CMD>GETMAILBOXPOSITION</CMD>" + mailboxIdParam() + "<MAILBOXPOSITION>" + mailboxId + "</MAILBOXPOSITION>", true);
	}

	public void UCGetGeoGroup(long groupId) {
		UCRequestSend("<CMD>GETGROUPPOSITIONS</CMD>" + mailboxIdParam() + "<GROUPID>" + groupId + "</GROUPID>", true);
	}	
	
	public void UCGetAllPhones() {
		UCRequestSend("<CMD>GETALLPHONES</CMD>" + mailboxIdParam(), true);
	}	

	public void UCGetInstallPath() {
		// This command carries no MBXID tag.
		UCRequestSend("<CMD>GETINSTALLPATH</CMD>", true);
	}	

	public void UCAlarm(int type, long id) {
		// Only types 0, 1 and 2 are sent; any other type is silently dropped. DATA is
		// "type;mailboxId;id", so type 1, mailbox 42 and id 7 give "1;42;7".
		if (type == 0 || type == 1 || type == 2) {
			UCRequestSend("<CMD>ALARM</CMD><DATA>" + String.valueOf(type) + ";" + String.valueOf(mailboxId) + ";" + String.valueOf(id) + "</DATA>", false);
		}
	}	
	
	public void UCGetGroups() {
		CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>GETGROUPS</CMD>");
		cmd.str(mailboxIdParam());
		UCRequestSend(cmd.toString(), true);
	}

	public void UCDelContact(long groupId, long contactId) {
		CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>DELCONTACT</CMD>");
		cmd.str(mailboxIdParam());
		cmd.param("GROUPID", String.valueOf(groupId));
		cmd.param("CONTACTID", String.valueOf(contactId));
		UCRequestSend(cmd.toString(), true);
	}
	
	public void UCAddContact(long groupId, long contactId) {
		CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>ADDCONTACT</CMD>");
		cmd.str(mailboxIdParam());
		cmd.param("GROUPID", String.valueOf(groupId));
		cmd.param("CONTACTID", String.valueOf(contactId));
		UCRequestSend(cmd.toString(), true);
	}

	public void UCGetDepartments(Long parentID) {
		CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>GETDEPARTMENTS</CMD>");
		cmd.str(mailboxIdParam());
		cmd.param("CPY", getCpy());
		// parentID must not be null, since toString is called on it.
		cmd.param("PARENTID", parentID.toString());
		UCRequestSend(cmd.toString(), true);
	}

	public void UCListCalls(int chunkSize, int pageNum, int callType) {
		CmdBuffer cmd = new CmdBuffer();
	    cmd.str("<CMD>LISTCALLS</CMD>");
	    cmd.str(mailboxIdParam());
	    cmd.param("CHUNKSIZE", String.valueOf(chunkSize));
	    // Call lists are always requested newest first.
	    cmd.str("<SORT>TIME</SORT><SORTORDER>DESC</SORTORDER>");
	    cmd.param("CALLTYPE", String.valueOf(callType));
	    cmd.param("PAGENUM", String.valueOf(pageNum));
	    UCRequestSend(cmd.toString(), true);
	}
	
	/**
	 * pageNum and chunkSize must not be null, since toString is called on them.
	 */
	public void UCGetCallHistory(boolean inCalls, Integer pageNum, Integer chunkSize) {
		CmdBuffer cmd = new CmdBuffer();
		cmd.param("CMD", inCalls ? "LISTINCALLS" : "LISTOUTCALLS");
	    cmd.str(mailboxIdParam());
	    cmd.param("CHUNKSIZE", chunkSize.toString());
	    cmd.param("SORT", "TIME");
	    cmd.param("SORTORDER", "DESC");
	    cmd.param("PAGENUM", pageNum.toString());
	    UCRequestSend(cmd.toString(), true);
	}
	
	/**
	 * departmentID, pageNum and chunkSize must not be null. Any sortBy other than FirstName or
	 * LastName, including null, sorts by mailbox number.
	 */
	public void UCListMbx(
			Long departmentID,
			UCConst.SortBy sortBy,
			boolean ascending,
			Integer pageNum,
			Integer chunkSize) {
		
		CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>LISTMBX</CMD>");
		cmd.str(mailboxIdParam());
		cmd.param("CPY", getCpy());
		cmd.param("DEPARTID", departmentID.toString());
		cmd.param("CHUNKSIZE", chunkSize.toString());
		if (sortBy == UCConst.SortBy.FirstName) {
			cmd.param("SORT", "FIRSTNAME");
		} else if (sortBy == UCConst.SortBy.LastName) {
			cmd.param("SORT", "LASTNAME");
		} else {
			cmd.param("SORT", "MAILBOXNUMBER");
		}
		cmd.param("SORTORDER", ascending ? "ASC" : "DESC");
		cmd.param("PAGENUM", pageNum.toString());
	    UCRequestSend(cmd.toString(), true);
	}

	/**
	 * Follows the same sort mapping and non-null rules as UCListMbx, but keyed by group rather
	 * than department.
	 */
	public void UCGetContactsInGroup(
			Long groupId,
			UCConst.SortBy sortBy, 
			boolean ascending,
			Integer pageNum,
			Integer chunkSize) {
		
		CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>GETCONTACTSINGROUP</CMD>");
		cmd.str(mailboxIdParam());
		cmd.param("GROUPID", groupId.toString());
		cmd.param("CHUNKSIZE", chunkSize.toString());
		if (sortBy == UCConst.SortBy.FirstName) {
			cmd.param("SORT", "FIRSTNAME");
		} else if (sortBy == UCConst.SortBy.LastName) {
			cmd.param("SORT", "LASTNAME");
		} else {
			cmd.param("SORT", "MAILBOXNUMBER");
		}
		cmd.param("SORTORDER", ascending ? "ASC" : "DESC");
		cmd.param("PAGENUM", pageNum.toString());
	    UCRequestSend(cmd.toString(), true);
    }
	
	/**
	 * Sent without waiting for a reply; name and number are written verbatim.
	 */
	public void UCUploadCall(int type, String number, String name, String time, int duration) {
		CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>EXTCALL</CMD>");
		cmd.str(mailboxIdParam());
		cmd.param("TYPE", Integer.toString(type));
		cmd.param("NUMBER", number);
		cmd.param("NAME", name);
		cmd.param("TIME", time);
		cmd.param("DURATION", Integer.toString(duration));
		UCRequestSend(cmd.toString(), false);
	}

	public void UCGetMailbox(String mailbox) {
		// No callback is given, but an entry is still queued, so the reply still pops it from
		// queueGetMailbox.
		UCGetMailbox(mailbox, null, null);
	}

	/**
	 * Opens SYSDATA, so every smart-call sender must finish with CmdAddSmartCallTail. TO is
	 * "targetID;mobileAddr" with a null address sent empty; target 5 with no address gives "5;".
	 * The target id is also the SYSMBXIDS value.
	 */
	private void CmdAddSmartCallHead(SmartCalls sc, CmdBuffer buffer, long targetID, String mobileAddr, String op) {
		buffer.str(
		"<CMD>SYSMSG</CMD>" + 
		mailboxIdParam() + 
		"<SYSMBXIDS>" + targetID + "</SYSMBXIDS>" + 
		"<SYSDATA>" + 
		"<CMD>VOIPX</CMD>" +
		"<OP>" + op + "</OP>" +
		"<FROM>" + sc.VoIPXOrigin + "</FROM>" +
		"<TO>" + targetID + ";" + (mobileAddr == null ? "" : mobileAddr) + "</TO>");
	}
	private void CmdAddSmartCallTail(CmdBuffer buffer) {
		// Closes the SYSDATA element that CmdAddSmartCallHead opened.
		buffer.str("</SYSDATA>");
	}
	
	public void UCSmartCallAnswer(SmartCalls sc, long targetID, String mobileAddr, String callID, String[] caps) {
		CmdBuffer buffer = new CmdBuffer();
		CmdAddSmartCallHead(sc, buffer, targetID, mobileAddr, "ANSWERING");
		buffer.str("<CALLID>" + callID + "</CALLID>");
		// A null caps array sends an empty CAPS element; {"a","b"} sends "a,b".
		buffer.str("<CAPS>" + (caps == null ? "" : StringExt.Join(caps, ',')) + "</CAPS>");
		CmdAddSmartCallTail(buffer);
		UCRequestSend(buffer.toString(), false);
	}
	public void UCSmartCallHangup(SmartCalls sc, long targetID, String mobileAddr, String callID) {
		CmdBuffer buffer = new CmdBuffer();
		CmdAddSmartCallHead(sc, buffer, targetID, mobileAddr, "HANGUP");
		buffer.str("<CALLID>" + callID + "</CALLID>");
		CmdAddSmartCallTail(buffer);
		UCRequestSend(buffer.toString(), false);
	}
	public void UCSmartCallProcessing(SmartCalls sc, long targetID, String mobileAddr, String callID) {
		CmdBuffer buffer = new CmdBuffer();
		CmdAddSmartCallHead(sc, buffer, targetID, mobileAddr, "PROCESSING");
		buffer.str("<CALLID>" + callID + "</CALLID>");
		CmdAddSmartCallTail(buffer);
		UCRequestSend(buffer.toString(), false);
	}
	public void UCSmartCallRing(SmartCalls sc, long targetID, String mobileAddr, String callID) {
		CmdBuffer buffer = new CmdBuffer();
		CmdAddSmartCallHead(sc, buffer, targetID, mobileAddr, "RING");
		buffer.str("<CALLID>" + callID + "</CALLID>");
		CmdAddSmartCallTail(buffer);
		UCRequestSend(buffer.toString(), false);
	}
	/**
	 * Only the keys of caps are sent. Each callParams entry becomes a tag prefixed with kind: kind
	 * "SIP", key "HOST" and value "x" give "<SIP_HOST>x</SIP_HOST>". Hashtable iteration order is
	 * unspecified, so the tag order can vary. caps and callParams must not be null.
	 */
	public void UCSmartCallDo(SmartCalls sc, long targetID, String mobileAddr, String callID, Hashtable caps, String callerID, String kind, Hashtable callParams) {
		CmdBuffer buffer = new CmdBuffer();
		CmdAddSmartCallHead(sc, buffer, targetID, mobileAddr, "CALL");
		buffer.str("<CALLID>" + callID + "</CALLID>");
		buffer.str("<KIND>" + kind + "</KIND>");
		buffer.str("<CALLERID>" + callerID + "</CALLERID>");
		buffer.str("<CAPS>" + StringExt.Join(caps.keySet(), ',') + "</CAPS>");

		for (Object key : callParams.keySet()) {
		  Object val = callParams.get(key);
		  String sKey = key.toString();
		  buffer.str("<" + kind + "_" + sKey + ">" + val.toString() + "</" + kind + "_" + sKey + ">");
		}
		
		CmdAddSmartCallTail(buffer);
		UCRequestSend(buffer.toString(), false);
	}
	
	public void UCSmartCallAskCaps(SmartCalls sc, long targetID, String mobileAddr) {
		CmdBuffer buffer = new CmdBuffer();
		CmdAddSmartCallHead(sc, buffer, targetID, mobileAddr, "ASKCAPS");
		CmdAddSmartCallTail(buffer);
		UCRequestSend(buffer.toString(), false);
	}
	public void UCSmartCallSendCaps(SmartCalls sc, long targetID, String mobileAddr, String[] caps) {
		CmdBuffer buffer = new CmdBuffer();
		CmdAddSmartCallHead(sc, buffer, targetID, mobileAddr, "CAPS");
		// Unlike UCSmartCallAnswer, caps here must not be null.
		buffer.str("<CAPS>" + StringExt.Join(caps, ',') + "</CAPS>");
		CmdAddSmartCallTail(buffer);
		UCRequestSend(buffer.toString(), false);
	}
	
	/**
	 * The entry is queued before sending, so it is already in place when the reply is handled. It
	 * is removed again if the socket refuses the message. This command carries CPY and MBX but no
	 * MBXID.
	 */
	public void UCGetMailbox(String mbx, IUCSearchMailbox searcher, Object tag) {
		CmdBuffer buffer = new CmdBuffer();
		buffer.str("<CMD>GETMBX</CMD>");
		buffer.param("CPY", getCpy());
		buffer.param("MBX", mbx);
		
		SearchMailboxRequest req = new SearchMailboxRequest();
		req.searcher = searcher;
		req.tag      = tag;
		
		synchronized (queueGetMailbox) {
			queueGetMailbox.add(req);
		}
		
		if (!UCRequestSend(buffer.toString(), true)) {
			synchronized (queueGetMailbox) {
				queueGetMailbox.remove(req);
			}
		}
	}
	
	public void UCJoinConference(int confType, String confParticipant) {
		CmdBuffer buffer = new CmdBuffer();
		buffer.str("<CMD>JOINCONFERENCE</CMD>");
		buffer.str(mailboxIdParam());
		buffer.param("PARTICIPANT", confParticipant);
		// Uses the int overload of param.
		buffer.param("TYPE", confType);
		UCRequestSend(buffer.toString(), false);
	}

	public void UCGetServices() { 
		CmdBuffer buffer = new CmdBuffer();
		buffer.str("<CMD>GETSERVICES</CMD>");
		buffer.str(mailboxIdParam());
		UCRequestSend(buffer.toString(), false);
	}
	
	public boolean UCSearchMailboxHasHandler() {
		// True only while a get-mailbox request is pending and its searcher is non-null.
		return queueSearchMailbox.size() > 0 && queueSearchMailbox.elementAt(0).searcher != null;
	}
	
	public void UCSearchMailboxAdd(UCContactRuntime c) {
		// Adds to the head request's result and does nothing when no search is pending. Results
		// accumulate until UCSearchMailboxDone delivers them.
		if (queueSearchMailbox.size() > 0) {
			queueSearchMailbox.elementAt(0).result.add(c);
		}
	}

	public void UCSearchMailboxDone() {
		SearchMailboxRequest req;
		synchronized (queueSearchMailbox) {
			// The queue must not be empty: Vector.elementAt(0) throws
			// ArrayIndexOutOfBoundsException otherwise.
			req = queueSearchMailbox.elementAt(0);
			queueSearchMailbox.remove(0);
		}
		
		// The callback runs outside the lock, so it can issue a new search without waiting on the
		// queue.
		if (req.searcher != null) {
			req.searcher.onSearchMailbox(req.result, req.tag);
		}
	}	

	public boolean UCGetMailboxHasHandler() {
		// True only while a get-mailbox request is pending and its searcher is non-null.
		return queueGetMailbox.size() > 0 && queueGetMailbox.elementAt(0).searcher != null;
	}
	
	public void UCGetMailboxDone(UCContactRuntime c) {
		SearchMailboxRequest req;
		synchronized (queueGetMailbox) {
			req = queueGetMailbox.elementAt(0);
			// A null contact delivers the request's empty result list to the searcher.
			if (c != null) {
				req.result.add(c);
			}
			queueGetMailbox.remove(0);		
		}
		
		// The callback runs after the lock is released, for the same reason as in
		// UCSearchMailboxDone.
		if (req.searcher != null) {
			req.searcher.onSearchMailbox(req.result, req.tag);
		}
	}

	public void UCSearchMailbox(
			String departID,
			UCConst.SortBy sortBy,
			boolean ascending,
			int pageNum,
			int chunkSize,
			String mbxFrom,
			String mbxTo,
			String firstName,
			String lastName,
			boolean swap) {
		// Convenience form with no callback; the queued entry still consumes the matching reply.
		UCSearchMailbox(departID, sortBy, ascending, pageNum, chunkSize, mbxFrom, mbxTo, firstName, lastName, swap, null, null);
	}

	public void UCSearchMailbox(
			String departID,
			UCConst.SortBy sortBy,
			boolean ascending,
			int pageNum,
			int chunkSize,
			String mbxFrom,
			String mbxTo,
			String firstName,
			String lastName,
			boolean swap,
			IUCSearchMailbox searcher,
			Object tag) {

		CmdBuffer buffer = new CmdBuffer();
		
		// Swaps only when both bounds parse as positive numbers with from above to, so "300" and
		// "200" become 200..300. Non-numeric bounds are left as they are. mbxFrom and mbxTo must
		// not be null.
		if (swap && mbxFrom.length() != 0 && mbxTo.length() != 0) {
			try {
				long fromLong = Long.parseLong(mbxFrom);
				long toLong   = Long.parseLong(mbxTo);
				if (fromLong > 0 && toLong > 0 && fromLong > toLong) {
					String tmp = mbxFrom; mbxFrom = mbxTo; mbxTo = tmp;
				}
			}
			catch (Exception e) { /* do not care about non numbers */ }
		}
		
		// An open range is closed on the missing side: "100" with "" becomes 100..99999, and ""
		// with "50" becomes 0..50. Both empty stay empty.
		if (mbxFrom.length() > 0 && mbxTo.length() == 0) {
			mbxTo = "99999";
		} else
		if (mbxFrom.length() == 0 && mbxTo.length() > 0) {
			mbxFrom = "0";
		}

		// A null or empty department becomes "-1".
		String departIdEx = departID == null || departID.length() == 0 ? "-1" : departID;
	    
		buffer.str("<CMD>SCHMBX</CMD>");
		buffer.str(mailboxIdParam());
		buffer.param("CPY", getCpy());
		buffer.param("DEPARTID", departIdEx);
		buffer.param("CHUNKSIZE", String.valueOf(chunkSize));
		if (sortBy == UCConst.SortBy.FirstName) {
			buffer.param("SORT", "FIRSTNAME");
		} else if (sortBy == UCConst.SortBy.LastName) {
			buffer.param("SORT", "LASTNAME");
		} else {
			buffer.param("SORT", "MAILBOXNUMBER");
		}
		buffer.param("SORTORDER", ascending ? "ASC" : "DESC");
		buffer.param("PAGENUM", String.valueOf(pageNum));
	    buffer.param("MBXFROM", mbxFrom);	   
	    buffer.param("MBXTO", mbxTo);
	    buffer.param("FNAME", firstName);
	    buffer.param("LNAME", lastName);
	    
	    SearchMailboxRequest req = new SearchMailboxRequest();
		req.searcher = searcher;
		req.tag      = tag;
		
		// Queued before sending and removed again if the send fails, as in UCGetMailbox.
		synchronized (queueSearchMailbox) {
			queueSearchMailbox.add(req);
		}
	    
	    if (!UCRequestSend(buffer.toString(), true)) {
	    	synchronized (queueSearchMailbox) {
	    		queueSearchMailbox.remove(req);
	    	}
	    }
	}

	public String LogoutCmd() {
		// Returned as text so the logout command can be obtained without sending it; UCLogout
		// sends it.
		return "<CMD>LOGOUT</CMD>" + mailboxIdParam();
	}
	
	public void UCLogout() {
		UCRequestSend(LogoutCmd(), true);
	}

	public void UCReportOnThePhone(boolean isOnThePhone, String deviceID, String number) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("<CMD>ONTHEPHONE</CMD>");
		buffer.append(mailboxIdParam());
		buffer.append("<STATUS>");
		buffer.append(isOnThePhone ? '1' : '0');
		buffer.append("</STATUS>");
	    // PHONENUM is sent only for a non-empty number, while DEVICEID is always present, empty
	    // when null.
	    if (number != null && number.length() > 0) {
	    	buffer.append("<PHONENUM>");
	    	buffer.append(number);
	    	buffer.append("</PHONENUM>");
	    }
	    if (deviceID == null) deviceID = "";
	    buffer.append("<DEVICEID>");
	    buffer.append(deviceID);
	    buffer.append("</DEVICEID>");
	    UCRequestSend(buffer.toString(), false);
	}

	/**
	 * Formats millis in UTC, ignoring the server offset. The compact form is yyyyMMddHHmmss; the
	 * full form is yyyy-MM-dd HH:mm:ss.SSS. Each field is zero-padded to two digits.
	 */
	private void appendUtcTime(StringBuilder sb, long millis, boolean full) {
		Calendar utc  = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    utc.setTimeInMillis(millis);
	    int year   = utc.get(Calendar.YEAR);
	    // Calendar months start at zero, hence the added 1.
	    int month  = utc.get(Calendar.MONTH) + 1 + 0;// (java months are zero based)
	    int day    = utc.get(Calendar.DAY_OF_MONTH);
	    int hour   = utc.get(Calendar.HOUR_OF_DAY);
	    int minute = utc.get(Calendar.MINUTE);
	    int second = utc.get(Calendar.SECOND);
	    int tick   = utc.get(Calendar.MILLISECOND);
	    
	    sb.append(year);
	    if (full) sb.append('-');
	    if (month < 10) sb.append('0');
	    sb.append(month);
	    if (full) sb.append('-');
	    if (day < 10) sb.append('0');
	    sb.append(day);
	    if (full) sb.append(' ');
	    if (hour < 10) sb.append('0');
	    sb.append(hour);
	    if (full) sb.append(':');
	    if (minute < 10) sb.append('0');
	    sb.append(minute);
	    if (full) sb.append(':');
	    if (second < 10) sb.append('0');
	    sb.append(second);
	    if (full) {
	    	sb.append('.');
	    	// Milliseconds are padded to three digits: 7 becomes "007" and 45 becomes "045".
	    	if (tick < 100) sb.append('0');
	    	if (tick < 10) sb.append('0');
	    	sb.append(tick);
	    }
	}
	 
	public void UCReportLocation(double lat, double lng, float accuracy, long time, String address) {
		// A NaN accuracy is replaced by 0 so the text "NaN" is never sent.
		if (Float.isNaN(accuracy)) accuracy = 0.0f;
		
	    StringBuilder buffer = new StringBuilder();
	    buffer.append("<CMD>POSITION</CMD>");
	    buffer.append(mailboxIdParam());
	    buffer.append("<LAT>");
	    buffer.append(lat);
	    buffer.append("</LAT><LON>");
	    buffer.append(lng);
	    buffer.append("</LON><ACCURACY>");
	    buffer.append(accuracy);
	    buffer.append("</ACCURACY><TIME>");
	    // The fix time goes out in the compact UTC form.
	    appendUtcTime(buffer, time, false);
	    buffer.append("</TIME><NOTES>");
	    // The address is appended verbatim; a null address becomes the text "null".
	    buffer.append(address);
	    buffer.append("</NOTES>");
	    UCRequestSend(buffer.toString(), false);
	}

	public void UCGetCurrentLocation() {
		UCRequestSend("<CMD>GETCURRENTLOCATION</CMD>" + mailboxIdParam(), true);
	}

	public void UCGetAllLocations() {
		UCRequestSend("<CMD>GETALLLOCATIONS</CMD>" + mailboxIdParam(), true);
	}	
	
	public void UCGetLocationPhones(Long locId) {
		// locId must not be null, since toString is called on it.
		UCRequestSend("<CMD>GETLOCATIONPHONES</CMD>" + mailboxIdParam() + "<LOCATIONID>" + locId.toString() + "</LOCATIONID>", true);
	}
	
	public void PhoneFormat(PhoneFormatter pf, String phoneOriginal, String title, Object tag) {
		// Capacity 1, as one pending format request is the usual case. The queue still grows if
		// more are added before replies come back.
		if (queuePhoneFormat == null) queuePhoneFormat = new Vector<PhoneFormatEnvelop>(1);
		PhoneFormatEnvelop envelop = new PhoneFormatEnvelop(pf, phoneOriginal, title, tag);
		queuePhoneFormat.addElement(envelop);
		// No MBXID is sent. The envelope is removed again only when the socket refuses the
		// request.
		if (!UCRequestSend("<CMD>FORMATPHONENUMBER</CMD><NUMBER>" + phoneOriginal + "</NUMBER>", true)) {
			queuePhoneFormat.removeElement(envelop);
		}
	}
	
	public void UCChangePassword(
			String existingPassword,
			String newPassword,
		    boolean firstTime) {
		
	    // A null result from UCCrypt.encode is treated as encoding failure.
	    String newPwdEncoded = UCCrypt.encode(newPassword);
	           
	    boolean result = newPwdEncoded != null;
	    
	    // The old password is encoded only when the new one encoded successfully. If encoding
	    // fails, both go out as given and CRYPTTYPE is empty.
	    if (result && existingPassword != null) {
	    	existingPassword = UCCrypt.encode(existingPassword);
	    }
	    // A null existing password is sent as an empty OLDPWRD.
	    String oldPwdEncoded = existingPassword == null ? "" : existingPassword;
	    String crypt = result ? "UCM" : "";
	    
	    CmdBuffer cmd = new CmdBuffer();
		cmd.str("<CMD>SETPASSWORD</CMD>");
	    cmd.param("CPY", getCpy());
	    cmd.param("MBX", getMbx());
	    cmd.param("OLDPWRD", oldPwdEncoded);
	    cmd.param("NEWPWRD", result ? newPwdEncoded : newPassword);
	    cmd.param("CRYPTTYPE", crypt);
	    cmd.param("FIRSTTIME", firstTime ? "1" : "0");
	    UCRequestSend(cmd.toString(), true);
	}

	/**
	 * Sends the LOGIN command using the SSO token if one is set, otherwise the encoded password
	 * (or the plain one if encoding fails).
	 */
	public void UCLogin(String client, String build, String phoneNumber) {		
	    CmdBuffer cmd = new CmdBuffer();
	    
	    String crypttype;
	    String cpy;
	    String mbx;
	    String f2;
	    // With a token set, CRYPTTYPE is UCSSO and CPY and MBX are sent empty.
	    if (_cfg.tmpUcTokenNonPersistent != null) {
	      f2 = _cfg.tmpUcTokenNonPersistent;
	      crypttype = "UCSSO";
	      cpy = "";
	      mbx = "";
	    }
	    else {
	      // A null result means encoding failed. The plain configured password is then sent with
	      // an empty CRYPTTYPE.
	      String ucPassEncrypted = UCCrypt.encode(_cfg.userPassword);
	      boolean ok = ucPassEncrypted != null;

	      crypttype = ok ? "UCM" : "";
	      f2 = ok ? ucPassEncrypted : _cfg.userPassword;

	      cpy = _cfg.userCompany;
	      mbx = _cfg.userMailbox;
	    }
	    
		cmd.str("<CMD>LOGIN</CMD>");
	    cmd.param("CPY", cpy);
	    cmd.param("MBX", mbx);
	    cmd.param("PASSWORD", f2);
	    // CLIENTYPE is fixed at 8, and client and build are appended verbatim.
	    cmd.str("<ENCODING>UTF8</ENCODING><CLIENTYPE>8</CLIENTYPE><CRYPTTYPE>").str(crypttype).str("</CRYPTTYPE><CLIENT>").str(client).str("</CLIENT><BUILD>").str(build).str("</BUILD>");
	    // PHONENUMBER is added only for a non-empty number.
	    if (phoneNumber != null && phoneNumber.length() > 0) {
	    	cmd.param("PHONENUMBER", phoneNumber);
	    }

	    UCRequestSend(cmd.toString(), true);
	}
	
	//---------------------------------------------</UMST>-------------------------------------------

	public static class SearchMailboxRequest {
		/**
		 * May be null; results are still collected and the queue entry is still consumed, but no
		 * callback runs.
		 */
		public IUCSearchMailbox searcher;
		public Object tag;
		/**
		 * Each request gets its own list, which is handed to the searcher when the request
		 * completes.
		 */
		public Vector<UCContactRuntime> result = new Vector<UCContactRuntime>();
	}
	
	/**
	 * Called once per completed request, with the collected list and the caller's tag, on the
	 * thread that calls the matching Done method.
	 */
	public static interface IUCSearchMailbox {
		public void onSearchMailbox(Vector<UCContactRuntime> result, Object tag);
	}

}
