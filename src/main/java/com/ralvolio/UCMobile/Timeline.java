package com.ralvolio.UCMobile;

import android.graphics.Color;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.chats.ConversationDestinationBroadcast;
import com.ralvolio.UCMobile.chats.ConversationDestinationGroup;
import com.ralvolio.UCMobile.messages.MessageTimelineUpdate;
import com.ralvolio.UCMobile.ucobjects.UCCallHistory;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCLocationNotification;
import com.ralvolio.UCMobile.ucobjects.UCLoginStatusChange;
import com.ralvolio.UCMobile.ucobjects.UCPhoneBase;
import com.ralvolio.UCMobile.ui.UniListItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Log of presence, location, phone, call, chat and message events, kept in memory for this session.
 * Rt feeds it through the add... methods; every change is announced with MessageTimelineUpdate.
 */
public class Timeline {

	public static final int KIND_CHAT_OUT = 1;
	public static final int KIND_ONLINE = 2;
	public static final int KIND_LOCATION = 4;
	public static final int KIND_PHONE = 8;
	public static final int KIND_VOICE = 16;
	public static final int KIND_MESSAGE = 32;
	public static final int KIND_CALL = 64;
	public static final int KIND_CHAT_IN = 128;
	public static final int KIND_ALL = 255;

	/**
	 * The oldest events are dropped beyond this count.
	 */
	private static final int MAX_EVENTS = 500;

	private Rt rt;
	private Vector<Event> events = new Vector<Event>();
	private int lastVoice = 0;
	private int lastFax = 0;
	private int lastText = 0;

	public Timeline(Rt rt) {
		this.rt = rt;
	}

	/**
	 * One entry of the log. Time is in milliseconds; mailboxId 0 and groupId 0 mean none.
	 */
	public static class Event {
		public int kind;
		public long time;
		public long mailboxId;
		public String mailboxNo;
		public String mailboxName;
		public long groupId;
		public String groupName;
		public int statusColor = Color.TRANSPARENT;
		public String text;
		public int textId;
		public int imageId;
		public UCPhoneBase phone;
		public long callId;
	}

	/**
	 * An event as the list shows it.
	 */
	public static class EventEnv {
		private Event event;
		private boolean hours24;

		public EventEnv(Event event, boolean hours24) {
			this.event = event;
			this.hours24 = hours24;
		}

		public Event getEvent() {
			return event;
		}

		public UCPhoneBase getPhoneDestination() {
			return event.phone;
		}

		/**
		 * The time of day, with the date before it when withDate is set.
		 */
		public String getTime(boolean withDate) {
			String time = com.ralvolio.UCMobile.ui.Ui.formatTime(event.time, hours24);
			if (withDate) {
				return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(event.time)) + " " + time;
			}
			return time;
		}

		public String getTitle(Rt rt) {
			if (event.mailboxName != null && event.mailboxName.length() > 0) {
				return event.mailboxName;
			}
			if (event.groupName != null) {
				return event.groupName;
			}
			if (event.phone != null) {
				return event.phone.getTitle();
			}
			if (event.kind == KIND_CHAT_OUT) {
				return rt.rc.str(R.string.STR_BROADCAST);
			}
			if (event.kind == KIND_VOICE) {
				return rt.rc.str(R.string.ANDROID_STR_MWI_IS_ON);
			}
			if (event.kind == KIND_MESSAGE) {
				return rt.rc.str(R.string.IDS_AA);
			}
			return event.mailboxNo;
		}

		/**
		 * The fixed text (by its string id) comes first, then the event's own text after ", ".
		 * Chats sent from here start with "Me: ".
		 */
		public String getDescription(Rt rt) {
			if (event.kind == KIND_CHAT_OUT) {
				return rt.rc.str(R.string.IDS_ME) + ": " + event.text;
			}
			if (event.textId == 0) {
				return event.text;
			}
			String s = rt.rc.str(event.textId);
			if (event.text != null && event.text.length() > 0) {
				s += ", " + event.text;
			}
			return s;
		}

		/**
		 * Events with an image of their own show it instead of a mailbox picture.
		 */
		public boolean hasSpecialImage() {
			return event.imageId != 0;
		}

		public Object getSpecialImage() {
			return Integer.valueOf(event.imageId);
		}

		/**
		 * The mailbox id as a string, found by number when the event has no id; null with no
		 * mailbox.
		 */
		public String getMailboxIdString(Rt rt) {
			if (event.mailboxId != 0) {
				return String.valueOf(event.mailboxId);
			}
			if (event.mailboxNo != null && event.mailboxNo.length() > 0) {
				UCContactRuntime mbx = rt.getMailboxByNumber(event.mailboxNo);
				if (mbx != null) {
					return String.valueOf(mbx.MailboxID);
				}
			}
			return null;
		}
	}

	/**
	 * What a timeline screen shows: the kinds (bits of Timeline.KIND_*) and one mailbox, one
	 * group or everybody. The screens share and change one instance.
	 */
	public static class Filter {
		private int kinds = KIND_ALL;
		private long mailboxId = 0;
		private String mailboxNo = null;
		private long groupId = 0;
		private boolean group = false;
		private Vector<UCContactRuntime> members = null;

		public static Filter createEmpty() {
			return new Filter();
		}

		public static Filter createMailbox(long mailboxId, String mailboxNo) {
			Filter f = new Filter();
			f.mailboxId = mailboxId;
			f.mailboxNo = mailboxNo;
			return f;
		}

		/**
		 * members may be null; then only events of the group itself match.
		 */
		public static Filter createGroup(long groupId, Vector<UCContactRuntime> members) {
			Filter f = new Filter();
			f.group = true;
			f.groupId = groupId;
			f.members = members;
			return f;
		}

		private boolean isMailbox() {
			return !group && (mailboxId != 0 || (mailboxNo != null && mailboxNo.length() > 0));
		}

		/**
		 * Compares whom the filters show, not the kinds; null stands for an empty filter.
		 */
		public boolean sameFilter(Filter other) {
			if (other == null) {
				return !group && !isMailbox();
			}
			if (group != other.group) {
				return false;
			}
			if (group) {
				return groupId == other.groupId;
			}
			if (isMailbox() != other.isMailbox()) {
				return false;
			}
			return !isMailbox() || sameMailbox(other.mailboxId, other.mailboxNo);
		}

		public boolean sameMailbox(long mId, String mNo) {
			if (!isMailbox()) {
				return false;
			}
			if (mailboxId != 0 && mId != 0) {
				return mailboxId == mId;
			}
			return mailboxNo != null && mailboxNo.equals(mNo);
		}

		public boolean sameGroup(long gId) {
			return group && groupId == gId;
		}

		/**
		 * True only when every bit of mask is shown.
		 */
		public boolean hasKind(int mask) {
			return (kinds & mask) == mask;
		}

		/**
		 * Clears all bits of mask when hasKind(mask) is true, sets them all otherwise.
		 */
		public void switchKind(int mask) {
			if (hasKind(mask)) {
				kinds &= ~mask;
			} else {
				kinds |= mask;
			}
		}

		boolean matches(Event e) {
			if ((kinds & e.kind) == 0) {
				return false;
			}
			if (group) {
				if (e.groupId != 0 && e.groupId == groupId) {
					return true;
				}
				if (members == null || e.mailboxId == 0) {
					return false;
				}
				synchronized (members) {
					for (int i = 0; i < members.size(); i++) {
						if (members.get(i).MailboxID == e.mailboxId) {
							return true;
						}
					}
				}
				return false;
			}
			if (isMailbox()) {
				// Calls carry no mailbox; they match by the number.
				return e.groupId == 0 && (sameMailbox(e.mailboxId, e.mailboxNo) || e.phone != null && e.phone.Extension.equals(mailboxNo));
			}
			return true;
		}
	}

	/**
	 * The events that pass the filter, newest first. With dayHeaders, a java.util.Date (midnight
	 * of that day) comes before the first event of each day.
	 */
	public Vector<Object> getEventsEx(boolean dayHeaders, Filter filter) {
		Vector<Object> result = new Vector<Object>();
		long day = -1;
		synchronized (events) {
			for (int i = events.size() - 1; i >= 0; i--) {
				Event e = events.get(i);
				if (filter != null && !filter.matches(e)) {
					continue;
				}
				if (dayHeaders) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(e.time);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					if (day != cal.getTimeInMillis()) {
						day = cal.getTimeInMillis();
						result.add(cal.getTime());
					}
				}
				result.add(new EventEnv(e, rt.hours24));
			}
		}
		return result;
	}

	/**
	 * Inserts by time, so events fed late (such as call history) still sort in, then tells the
	 * screens.
	 */
	private void add(Event e) {
		synchronized (events) {
			int i = events.size();
			while (i > 0 && events.get(i - 1).time > e.time) {
				i--;
			}
			events.add(i, e);
			while (events.size() > MAX_EVENTS) {
				events.remove(0);
			}
		}
		rt.uiStackSendMessage(MessageTimelineUpdate.message.reset());
	}

	private Event create(int kind, UCContactRuntime mbx) {
		Event e = new Event();
		e.kind = kind;
		e.time = System.currentTimeMillis();
		if (mbx != null) {
			e.mailboxId = mbx.MailboxID;
			e.mailboxNo = mbx.Mailbox;
			e.mailboxName = mbx.getFullName();
			e.statusColor = UniListItem.translateMailboxColor(mbx);
		}
		return e;
	}

	/**
	 * A chat message with one mailbox: sent from here (incoming false) or received (incoming
	 * true). color is the mailbox's status colour (UniListItem.translateMailboxColor).
	 */
	public void addChatMessage(int color, long mailboxId, String mailboxNo, String fullName, boolean incoming, String text) {
		Event e = create(incoming ? KIND_CHAT_IN : KIND_CHAT_OUT, null);
		e.statusColor = color;
		e.mailboxId = mailboxId;
		e.mailboxNo = mailboxNo;
		e.mailboxName = fullName;
		e.text = text;
		add(e);
	}

	/**
	 * A chat message sent from here to a group.
	 */
	public void addChatMessageGroup(String groupName, long groupId, String text) {
		Event e = create(KIND_CHAT_OUT, null);
		e.groupId = groupId;
		e.groupName = groupName;
		e.imageId = ConversationDestinationGroup.IMAGE;
		e.text = text;
		add(e);
	}

	/**
	 * A chat message sent from here to everybody.
	 */
	public void addChatMessageBroadcast(String text) {
		Event e = create(KIND_CHAT_OUT, null);
		e.imageId = ConversationDestinationBroadcast.IMAGE;
		e.text = text;
		add(e);
	}

	/**
	 * A contact's location or availability changed. Call after the notification was applied to
	 * the contact, so its status colour is current.
	 */
	public void addLocationChange(UCLocationNotification n) {
		UCContactRuntime mbx = rt.getMailboxById(n.mailboxId);
		Event e = create(KIND_LOCATION, mbx);
		e.mailboxId = n.mailboxId;
		if (mbx == null) {
			e.statusColor = n.available ? Color.GREEN : Color.RED;
		}
		e.textId = n.available ? R.string.IDS_AVAILABLE : R.string.IDS_UNAVAILABLE;
		e.text = n.locationName;
		add(e);
	}

	/**
	 * A contact logged in or out.
	 */
	public void addOnlineStatus(UCLoginStatusChange c) {
		UCContactRuntime mbx = rt.getMailboxById(c.contactId);
		Event e = create(KIND_ONLINE, mbx);
		e.mailboxId = c.contactId;
		e.mailboxNo = c.mailbox;
		e.mailboxName = c.getMailboxName();
		if (mbx == null || !c.loggedIn) {
			e.statusColor = c.loggedIn ? Color.GREEN : Color.GRAY;
		}
		e.textId = c.loggedIn ? R.string.IDS_STA_LOGGEDIN : R.string.IDS_STA_LOGGEDOUT;
		add(e);
	}

	/**
	 * A contact's phone status (mbx.PhoneStatus, UCConst.PHONESTA_*) changed. Call after the new
	 * status was stored in mbx.
	 */
	public void addPhoneStatus(UCContactRuntime mbx) {
		Event e = create(KIND_PHONE, mbx);
		if (mbx.PhoneStatus == UCConst.PHONESTA_BUSY) {
			e.textId = R.string.ANDROID_STR_ON_THE_PHONE_BUSY;
		} else if (mbx.PhoneStatus == UCConst.PHONESTA_OFFHOOK) {
			e.textId = R.string.ANDROID_STR_ON_THE_PHONE;
		} else {
			e.textId = R.string.ANDROID_STR_OFF_THE_PHONE;
		}
		add(e);
	}

	/**
	 * A call of the call history. Its time is taken from call.Date; a call whose CallId is
	 * already logged is skipped, so the history may be fed again.
	 */
	public void addCall(UCCallHistory call) {
		synchronized (events) {
			for (int i = 0; i < events.size(); i++) {
				Event old = events.get(i);
				if (old.kind == KIND_CALL && old.callId == call.CallId) {
					return;
				}
			}
		}
		Event e = create(KIND_CALL, null);
		e.callId = call.CallId;
		try {
			e.time = new SimpleDateFormat(call.Date.length() > 12 ? "yyyyMMddHHmmss" : "yyyyMMddHHmm").parse(call.Date).getTime();
		} catch (Exception ex) {
		}
		UCPhoneBase phone = new UCPhoneBase();
		phone.Extension = call.Number;
		phone.ExtType = Dialer.extTypeDetect(call.Number);
		phone.Title = call.FriendlyDescription();
		e.phone = phone;
		if (call.Incoming) {
			e.textId = call.Missed ? R.string.IDS_MISSED : R.string.IDS_ANSWERED;
			e.imageId = call.Missed ? R.drawable.nw_calls_missed : R.drawable.nw_calls_incoming;
		} else {
			e.textId = R.string.IDS_OUTGOING;
			e.imageId = R.drawable.nw_calls_outgoing;
		}
		if (!call.IsMissed()) {
			e.text = call.getDuration();
		}
		add(e);
	}

	/**
	 * The message counters of the own mailbox (as in MessageMessageCountersChanged). An event is
	 * logged only when the voice count or the fax and text count grows.
	 */
	public void addMessageCounters(int voice, int fax, int text) {
		boolean newVoice = voice > lastVoice;
		boolean newOther = fax + text > lastFax + lastText;
		lastVoice = voice;
		lastFax = fax;
		lastText = text;
		if (newVoice) {
			Event e = create(KIND_VOICE, null);
			e.imageId = R.drawable.message_50;
			e.textId = R.string.IDS_MWI_NOTES;
			e.text = String.valueOf(voice);
			add(e);
		}
		if (newOther) {
			Event e = create(KIND_MESSAGE, null);
			e.imageId = R.drawable.nw_fax32;
			e.text = String.valueOf(fax + text);
			add(e);
		}
	}
}
