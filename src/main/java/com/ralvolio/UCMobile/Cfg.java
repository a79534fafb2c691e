package com.ralvolio.UCMobile;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.ralvolio.UCMobile.sys.Numbers;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.ucobjects.Map;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.ucobjects.UCPhone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

// ------------------------------------------------------------------------
// User configuration
// ------------------------------------------------------------------------

/**
 * Application configuration class used to load/store all user-changed settings, essentially analog of ini file.
 */
public final class Cfg extends DbParamValueStorage {

	// Static functions

	/** Parse long value from the string. If error, returns default_value */
	long parseLong(String s, long default_value) {
		long ret = default_value;
		try {
			ret = Long.parseLong(s);
		} catch (Exception ex) {
			ret = default_value;
		}
		return ret;
	}

	/** Parse int value from the string. If error, returns default_value */
	int parseInt(String s, int default_value) {
		int ret = default_value;
		try {
			ret = Integer.parseInt(s);
		} catch (Exception ex) {
			ret = default_value;
		}
		return ret;
	}

	/** Parse float value from the string. If error, returns default_value */
	float parseFloat(String s, float default_value) {
		float ret = default_value;
		try {
			ret = Float.parseFloat(s);
		} catch (Exception ex) {
			ret = default_value;
		}
		return ret;
	}

	/** Parse bool value from the string. If error, returns default_value */
	boolean parseBool(String s, boolean default_value) {
		boolean ret = default_value;
		if (s != null && s.length() != 0)
			ret = (parseInt(s, default_value ? 1 : 0) > 0);
		return ret;
	}

	/** Calculate intermediate hash (updates input value by value) */
	public static int hashAdd(int input, int value) // append a value to hash calculation
	{
		int ret = input;
		// Inject zero to the input first
		if (Integer.bitCount(value) == 0)
			ret = ret ^ 0x2A359A41;
		// Update hash by rotating and adding a value
		ret = Integer.rotateRight(ret, 1); // java is not C#: rotate is not a part of code-level instruction set :)
		ret = ret ^ value;
		return ret;
	}

	/** Calculate intermediate hash (updates input value by value) */
	public static int hashAdd(int input, boolean value) {
		final int ohne_wurst = 0x33333333;
		final int mit_wurst = 0x05150505;
		return hashAdd(input, value ? mit_wurst : ohne_wurst);
	}

	/** Calculate intermediate hash (updates input value by value) */
	public static int hashAdd(int input, Object value) {
		return hashAdd(input, value.hashCode());
	}

	//

	/** Identity of this object */
	private static final String strIdentity = "UC.Cfg";

	/** Hash of the host name that identifies the test server */
	private static final int HASH_ESNA_SERVER = "user.vendor.example".hashCode();

	/** Used only to recognize and display - originates from "OEM" value in scgf.xml */
	public static final int OEM_UNKNOWN = 0;
	/** Used only to recognize and display - originates from "OEM" value in scgf.xml */
	public static final int OEM_ESNA = 1;
	/** Used only to recognize and display - originates from "OEM" value in scgf.xml */
	public static final int OEM_3COM = 2;
	/** Used only to recognize and display - originates from "OEM" value in scgf.xml */
	public static final int OEM_MITEL = 3;
	/** Used only to recognize and display - originates from "OEM" value in scgf.xml */
	public static final int OEM_EADS = 4;
	/** Used only to recognize and display - originates from "OEM" value in scgf.xml */
	public static final int OEM_VMI = 5;

	/** GPS location provider */
	public static final int GPSPROVIDERS_GPS = 1;
	/** Network location provider */
	public static final int GPSPROVIDERS_NET = 2;

	/** Application has been configured to do callbacks to mobile (registered) phone */
	public static final int CALLBACK_KIND_REGISTERED = 0;
	/** Application has been configured to do callbacks to specified phone number */
	public static final int CALLBACK_KIND_SPECIFIED = 1;
	/** Application has been configured to do callbacks to mobile (device) phone */
	public static final int CALLBACK_KIND_DEVICE = 2;
	/** Application has been configured to do fake kind of direct-calls (callback like direct, not mentioned on device and in settings) */
	public static final int CALLBACK_KIND_FAKE_DIRECT = 3;
	/** Application shows settings as they are now (for internal use only) */
	public static final int CALLBACK_KIND_CURRENT = 4;

	// API

	/** Clear recent items if the connection-specific string changed; returns true if it changed */
	public boolean checkResetConnectionSpecific(String strAppCode) {
		// Build connstion-specific string
		String strSpecificCurrent = ((connectionSpecific == null) ? "" : connectionSpecific);
		String strSpecificNew = "/" + umstServer + ":" + umstPort + "/" + strAppCode;
		// Check if changing connection-specific
		if (strSpecificCurrent.equals(strSpecificNew)) {
			return false; // specific connection didn't change - nothing to clear
		}
		connectionSpecific = strSpecificNew;
		recentDials.items.clear();
		recentMailboxes.items.clear();
		save();
		return true;
	}

	/** Logged state will enable few more settings to make them easy to be configured */
	public boolean loggedIn;

	/** String constructed from server name, port and application code. Indicates that cached data (contacts and other) may be considered valid. */
	private String connectionSpecific;

	/** "Line.User@domain" of user who built current search cache/ */
	public String seachCacheBuiltFor;
	/** Time when search cache was downloaded from the server */
	public long searchCacheLastUpdate;

	/** Settings for "mobile extensions" (proto/callman) feature */
	public final ProtoMobileExtensions protoMobileExtensions;

	/** Class that describes single widget location set */
	public static class LocationSetBase {
		/** Name of location */
		public String name = "";
		/** Availability of location */
		public int availability = -1;
		/** Location or calendar ID in UC server */
		public long locationId = -1L;
		/** Phone or mailbox ID in UC server */
		public long extensionId = -1L;
		/** Activation time option for UC server */
		public int timeOption = 0;

		/** Reference to location interface for non-GPS locations */
		public UCLocation runtimeLocation = null;
		/** Reference to extension interface for non-GPS locations */
		public UCPhone runtimeExtension = null;

		// Interface
		@Override
		public int hashCode() {
			int hash_item = name.hashCode();
			hash_item = hashAdd(hash_item, locationId);
			hash_item = hashAdd(hash_item, availability);
			hash_item = hashAdd(hash_item, extensionId);
			hash_item = hashAdd(hash_item, timeOption);
			return hash_item;
		}

		// Internal methods
		public void copyTo(LocationSetBase dst) {
			dst.name = name;
			dst.availability = availability;
			dst.locationId = locationId;
			dst.extensionId = extensionId;
			dst.timeOption = timeOption;
		}

		public void copyFrom(LocationSetBase src) {
			src.copyTo(this);
		}
	}

	/** Class that describes configured location */
	public static class LocationDefinition extends LocationSetBase {
		/** Latitude of GPS location */
		public double latitude;
		/** Longitude of GPS location */
		public double longitude;
		/** Accuracy of GPS location */
		public float accuracy;
		/** Radius for this location in metres */
		public float distance = 0.0f;

		// Runtime fields
		/** Cached objects only for current location (lazy evaluation) */
		private Location sysLocationCached = null;
		private int sysLocationCachedHash = 0;

		// Constructors
		public LocationDefinition() {
		} // empty

		public LocationDefinition(Location system_location) {
			latitude = system_location.getLatitude();
			longitude = system_location.getLongitude();
			accuracy = system_location.getAccuracy();
			sysLocationCached = system_location;
			sysLocationCachedHash = coordinatesHash();
		}

		// Interface
		@Override
		public String toString() { // save memory for string-building on every moment -> compose on demand
			String s = "\"" + name + "\" (" + geo(latitude) + "," + geo(longitude) + ") R" + dist(distance) + "±" + dist(accuracy) + " av:" + availability + " loc:" + locationId + " ext:" + extensionId;
			return s;
		}

		@Override
		public int hashCode() {
			int hash_item = super.hashCode();
			hash_item = hashAdd(hash_item, latitude);
			hash_item = hashAdd(hash_item, longitude);
			hash_item = hashAdd(hash_item, accuracy);
			hash_item = hashAdd(hash_item, distance);
			return hash_item;
		}

		public String locationDescription(Location system_location) {
			String txt = (accuracy > 0.01f) ? (" ±" + dist(accuracy) + "m") : ("±?");
			txt = geo(latitude) + ", " + geo(longitude) + txt + " R " + dist(distance) + "m";
			if (system_location != null) {
				String txt2;
				float system_location_dist_diff = system_location.distanceTo(getSystemLocation(system_location.getProvider())) - distance;
				if (system_location_dist_diff < 0.5f)
					txt2 = (txt + " (0m");
				else
					txt2 = (txt + " (" + distQualified(system_location_dist_diff));
				// Add "inner" value - will be negative
				if (system_location_dist_diff < -0.01f)
					txt2 += ("/" + distQualified(-system_location_dist_diff));
				txt2 += ")";
				txt = txt2;
			}
			return txt;
		}

		// Internal methods
		/**
		 * Convenience hash-code generation function for internal use.
		 * Operates only with latitude, longitude and accuracy.
		 */
		private int coordinatesHash() {
			return (Double.valueOf(latitude).hashCode() ^ Double.valueOf(longitude).hashCode() ^ Float.valueOf(accuracy).hashCode());
		}

		/**
		 * Method is intended to return system location constructed on demand.
		 * Lower-level geolocation API requires this kind of object to be constructed.
		 */
		public Location getSystemLocation(String provider) {
			int coordinates_hash = coordinatesHash();
			if (sysLocationCached == null || sysLocationCachedHash != coordinates_hash) {
				sysLocationCachedHash = coordinates_hash;
				sysLocationCached = new Location(provider);
				sysLocationCached.setLatitude(latitude);
				sysLocationCached.setLongitude(longitude);
				sysLocationCached.setAccuracy(accuracy);
				sysLocationCached.setAltitude(0.0);
			}
			return sysLocationCached;
		}

		// Static methods
		public static String geo(double v) {
			return (Double.toString(Numbers.precision(v, 6)));
		}

		public static String dist(float v) {
			return (Integer.toString(Math.round(v)));
		}

		public static String distQualified(float v) { return distQualified(v, null, null);}
		public static String distQualified(float v, String min_val, String max_val) {
			if (min_val != null && v == Float.MIN_VALUE)
				return min_val;
			if (max_val != null && v == Float.MAX_VALUE)
				return max_val;
			String txt;
			if (v > 999.0f)
				txt = (Float.toString(Math.round(v / 100.0f) / 10.0f) + "km");
			else
				txt = (Integer.toString(Math.round(v)) + "m");
			return txt;
		}

		/**
		 * Converts fix to short but informative string form.
		 */
		public static String fixDescription(Location system_location) {
			String txt = "";
			if (system_location != null) {
				// Coordinates
				txt = geo(system_location.getLatitude()) + ", " + geo(system_location.getLongitude());
				// Accuracy
				float f = system_location.getAccuracy();
				if (f > 0.0001f)
					txt += (" ±" + dist(f) + "m");
				else
					txt += (" ±?");
				// Time and provider
				txt += " (" + system_location.getProvider() + ", " + StringExt.timeString(system_location.getTime()) + ")";
			}
			return txt;
		}
	}

	/** Class that describes single widget location set */
	public static class LocationWidget extends LocationSetBase {
		/** Widget ID to be updated */
		public int widgetId;
		/** Image ID to be posted into widget */
		public int imageId;
		/** If true, then the widget is configured enough to be updated - only configured widgets are displayed in list of switching locations / mailboxes */
		public boolean configured = false;

		@Override
		public void copyTo(LocationSetBase dst) {
			super.copyTo(dst);
			if (dst instanceof LocationWidget) {
				LocationWidget dst2 = (LocationWidget)dst;
				dst2.widgetId = widgetId;
				dst2.imageId = imageId;
				dst2.configured = configured;
			}
		}
	}

	/** List of defined locations */
	public Vector<LocationDefinition> locations;
	/** Location set definition when coordinates are unknown (undefined). Sometimes location is defined not by coordinates, but by name only. */
	public LocationDefinition locationUndefined;
	/** List of widget locations */
	public Vector<LocationWidget> locationsWidget;
	/** Widget GPS behaviour switch */
	public boolean widgetDisabled = false;

	/** Temporary overriding UC token, used till end of session or till it expires - not used in general flow, can be null */
	public volatile String tmpUcTokenNonPersistent;
	/** Error in SSO flow, if true the SSO mode will not be used */
	public volatile boolean tmpSsoFlowError = false;

	/** Hash of installation id - unique string, used by server part to identify specific devices */
	public String installationId;
	/** Raw OEM value */
	public String oem;

	/** Smart calls key */
	public String smartCallsKey;
	/** Smart calls hash */
	public String smartCallsHash;
	/** Smart calls expiration time */
	public long smartCallsExpire;
	/** Time of the last smart calls check */
	public long smartCallsLastCheck;

	/** UMST server host name */
	public String umstServer;
	/** UMST TCP port */
	public int umstPort;
	/** Use SSO authorisation via OSN server */
	public boolean useSso;

	/** Last known value of user's company name */
	public String userCompany;
	/** Last known login of user */
	public String userMailbox;
	/** User password */
	public String userPassword;
	/** User's phone number (main device) */
	public String ownPhone, ownPhoneDetected, tmpPhone;
	/** Number of auto-attendant/DISA number of user's system */
	public String aaNumber;

	/** An index of language, which was selected by user last time */
	public int langCurrent;
	/** True if we need to start this application every time device reboots. */
	public boolean startOnBoot;
	/** Verbose "Services" settings group */
	public boolean gpsVerbose;
	/** GPS switch */
	public boolean gps;
	/** Maximum allowed accuracy threshold */
	public float gpsAccuracy;
	/** One of GPSPROVIDERS_ constants */
	public int gpsProviders;

	/** Poll period (in minutes) */
	public long gpsPollPeriod;
	/** If flag is set to true, then "GPS log" screen will update periodically */
	public boolean gpsLogAutorefresh;
	/** If set, the spatial tracking notice is not shown */
	public boolean suppressSpatialTrackingNotice;
	/** Automatical callback for outbound calls, when failed to spawn outbound directly from phone */
	public boolean callOutboundControl;
	/** Built-in auto-attendant mode switch (spatial location based actions for incoming calls) */
	public boolean aaAskPassword, aaShowSettings;

	/** History mode for mailbox call in GUI */
	public int callHistoryMask;
	/** show callback selection each time */
	public boolean callBackShowEachTime;
	/** allow direct path in callback hints and settings */
	public boolean callBackAllowDirect;
	/** Selected callback kind (one of CALLBACK_KIND_ defines) */
	public int callBackKind;
	/** For CALLBACK_KIND_SPECIFIED - entered number */
	public String callBackSpecified;
	/** For CALLBACK_KIND_REGISTERED - a last number, which was sent to server */
	public long callBackRegistered;
	/** Auto-answer callback mode. When it is set, no need to press answer key manually. */
	public boolean callBackAutoanswer;
	/** Determines phone from which "X calls you" is started. */
	public String callBackAutoanswerFrom;
	/** notification mode for new call */
	public boolean ntfNewCall;
	/** notification mode for incoming lantalk */
	public boolean ntfLantalk;
	/** notification mode for MWI lantalk */
	public boolean ntfMwi;
	/** show extended information in notification popup window */
	public boolean notificationPopup;
	/** Show UC Mobile icon in the system status bar. */
	public boolean statusBarIcon;

	/** Favorites mailboxes for notification */
	private Vector<Long> mailboxesToBeNotified;
	/**
	 * @return true if specified mailbox is favorite
	 */
	public boolean mailboxShouldNotify(long mbx_id) { return mailboxesToBeNotified.contains(mbx_id);}

	/** Mailboxes for a widget */
	private Vector<Long> mailboxesWidget;
	/**
	 * @return true if widget has enabled mailboxes.
	 */
	public boolean widgetHasMailboxes() {
		return ((mailboxesWidget != null) && mailboxesWidget.size() > 0);
	}
	/**
	 * @return true if specified mailbox is enabled for the widget
	 */
	public boolean mailboxCanWorkWithWidget(long mbx_id) { return mailboxesWidget.contains(mbx_id); }

	/** Recent phone numbers used for dialing. */
	public class RecentItemBunch {
		/** Items container */
		public ArrayList<RecentItem> items = new ArrayList<RecentItem>();

		/** Name (identity) of item bunch */
		protected String identity;

		/**
		 * Default constructor.
		 * Assigns name (identity) of item bunch, used by children
		 */
		public RecentItemBunch(String bunch_name) {
			identity = bunch_name;
		}

		/**
		 * Returns size, rounded to maximum available number - to prevent exceptions when items count changes (for example, from other thread)
		 */
		public int size(int max_val) {
			int sz = items.size();
			if (max_val > 0 && sz > max_val)
				sz = max_val;
			return sz;
		}

		/**
		 * Truncate bunch of items to specified length.
		 * If passed number is negative, nothing happens.
		 */
		public void truncate(int max_val) {
			if (max_val < 0)
				return;
			while (items.size() > max_val)
				items.remove(items.size() - 1);
		}

		/** Sort recent items */
		public void sortRecentItems() {
			// Check if sorting is really needed
			boolean sort_really_needed = false;
			for (int i = 1; i < items.size(); ++i)
				if (items.get(i - 1).timestamp < items.get(i).timestamp) {
					sort_really_needed = true;
					break;
				}
			// Break if not needed
			if (sort_really_needed == false)
				return;
			// Sort items
			RecentItem[] arr;
			arr = new RecentItem[items.size()];
			items.toArray(arr);
			Arrays.sort(arr, new Comparator<RecentItem>() {
				@Override
				public int compare(RecentItem object1, RecentItem object2) {
					// Sort by time, descending;
					if (object1.timestamp < object2.timestamp)
						return 1;
					if (object1.timestamp > object2.timestamp)
						return -1;
					return 0;
				}
			});
			// Re-add sorted items
			items.clear();
			for (int i = 0; i < arr.length; ++i)
				items.add(arr[i]);
		}

		/** Most appropriate way of interaction - update item in code */
		public void updateRecentItem(String data, String title, long mbx_id) {
			RecentItem item = null;
			for (int i = 0; i < items.size(); ++i) {
				RecentItem item_old = items.get(i);
				if (item_old.data.equals(data)) {
					item = item_old;
					break; // assuming this is the only one item
				}
			}
			if (item != null) {
				item.title = title;
				item.timestamp = new Date().getTime();
				if (mbx_id != 0L)
					item.mbxId = mbx_id;
			} else {
				item = new RecentItem();
				item.data = data;
				item.title = title;
				item.mbxId = mbx_id;
				items.add(item);
			}
		}

		/** Load into memory */
		public boolean load() {
			boolean success = true;
			// Get number of recent items, minimum 0
			int n = parseInt(getParam(identity, "0"), 0);
			// Construct items
			for (int i = 0; i < n; ++i) {
				// Construct item
				RecentItem item = new RecentItem();
				// Load into it
				boolean this_success = item.load(identity + Integer.toString(i));
				// Check result
				if (this_success)
					items.add(item);
				else
					success = false;
			}
			return success;
		}

		/** Store from memory */
		public void save() {
			// Store number of items
			int n = items.size();
			setParam(identity, Integer.toString(n));
			// Store items
			for (int i = 0; i < n; ++i) {
				RecentItem item = items.get(i);
				item.save(identity + Integer.toString(i));
			}
		}

		// Interface
		@Override
		public int hashCode() {
			int hash_code = identity.hashCode() ^ 0x7A35FCE9;
			for (int i = 0; i < items.size(); ++i) {
				RecentItem item = items.get(i);
				hash_code = Integer.rotateLeft(hash_code, Integer.bitCount(hash_code));
				hash_code = hash_code ^ item.hashCode();
				hash_code = hash_code ^ i;
			}
			return hash_code;
		}
	}

	/** Recent phone numbers used for dialing. */
	public class RecentItemDials extends RecentItemBunch {
		/** Standard constructor */
		public RecentItemDials(String bunch_name) {
			super(bunch_name);
		}

		// Interface
		/** True if item with this index stands for mailbox */
		public boolean isMailbox(int index) {
			RecentItem item = items.get(index);
			String data = item.data;
			boolean ret = data.endsWith(":");
			return ret;
		}
	}

	/** Entry in recent items */
	public class RecentItem {
		public String title = "";
		public String data = "";
		public long timestamp = System.currentTimeMillis();
		public long mbxId = 0L; // to hold mailbox number in case of call to external mailbox

		// Interface
		@Override
		public int hashCode() {
			int hash_code = title.hashCode();
			hash_code ^= data.hashCode();
			hash_code ^= Long.valueOf(timestamp).hashCode();
			return hash_code;
		}

		// Internal methods
		private static final String EMPTY_STRING_SCECIAL_VALUE = "D3641715C9C64ea197DB1F3FD8BF19AC";

		public void save(String identity) {
			setParam(identity + "ttl", title);
			setParam(identity + "dat", data);
			setParam(identity + "tim", Long.toString(timestamp));
			setParam(identity + "mbx", Long.toString(mbxId));
		}

		public boolean load(String identity) {
			title = getParam(identity + "ttl", EMPTY_STRING_SCECIAL_VALUE);
			data = getParam(identity + "dat", EMPTY_STRING_SCECIAL_VALUE);
			timestamp = parseLong(getParam(identity + "tim", "0"), 0);
			mbxId = parseLong(getParam(identity + "mbx", "0"), 0);
			if (data == null || title == null || EMPTY_STRING_SCECIAL_VALUE.equals(title) || EMPTY_STRING_SCECIAL_VALUE.equals(data) || timestamp == 0)
				return false;
			return true;
		}

		/** Intended for ArrayAdapter objects to display this object */
		@Override
		public String toString() {
			return title;
		}
	}

	/** This bunch of items contains short list of recent numbers */
	public RecentItemDials recentDials = new RecentItemDials("RcntDl");
	/** This bunch of items contains short list of mailboxes, when their default numbers are unavailable */
	public RecentItemBunch recentMailboxes = new RecentItemBunch("RcntMb");

	/** Extensions for proto service mobile - local class to store values */
	public class ProtoMobileExtensions {
		// Extensions list
		public ParamBool mwi = new ParamBool("protoMwi", true);
		public ParamBool ntfOnline = new ParamBool("protoNtfOnline", true);
		public ParamBool ntfPhone = new ParamBool("protoNtfPhone", true);
		public ParamBool ntfLocation = new ParamBool("protoNtfLocation", true);
		public ParamBool ntfTyping = new ParamBool("protoNtfTyping", true);
		public ParamBool callman = new ParamBool("protoCallman", true);

		// Interface
		public ProtoMobileExtensions() {
			reset();
		}

		boolean isChanged() {
			return (hashPrev != hashCode());
		}

		@Override
		public int hashCode() {
			int hash_code = 0xCA0EAA89; // just a random value
			hash_code = hashAdd(hash_code, mwi);
			hash_code = hashAdd(hash_code, ntfOnline);
			hash_code = hashAdd(hash_code, ntfPhone);
			hash_code = hashAdd(hash_code, ntfLocation);
			hash_code = hashAdd(hash_code, ntfTyping);
			hash_code = hashAdd(hash_code, callman);
			return hash_code;
		}

		public void load() {
			mwi.load();
			ntfOnline.load();
			ntfPhone.load();
			ntfLocation.load();
			ntfTyping.load();
			callman.load();
			hashPrev = hashCode();
		}

		public void save() {
			mwi.save();
			ntfOnline.save();
			ntfPhone.save();
			ntfLocation.save();
			ntfTyping.save();
			callman.save();
			hashPrev = hashCode();
		}

		public void reset() {
			mwi.setDefault();
			ntfOnline.setDefault();
			ntfPhone.setDefault();
			ntfLocation.setDefault();
			ntfTyping.setDefault();
			callman.setDefault();
		}

		// UMST-specific stuff
		/** Load values from UMST-format tree and set all current values to defaults before loading */
		public void umstParseWithDefaults(Map map_from) {
			reset();
			umstParse(map_from);
		}

		/** Load values from UMST-format tree - only values that passed; any recognized value switches the extension on */
		public void umstParse(Map map_from) {
			Boolean value_parsed;
			// MWI
			value_parsed = umstTryParseBoolValue(map_from.TryGet("MWI", null));
			if (value_parsed != null)
				mwi.value = true;
			// NTFONLINE
			value_parsed = umstTryParseBoolValue(map_from.TryGet("NTFONLINE", null));
			if (value_parsed != null)
				ntfOnline.value = true;
			// NTFPHONE
			value_parsed = umstTryParseBoolValue(map_from.TryGet("NTFPHONE", null));
			if (value_parsed != null)
				ntfPhone.value = true;
			// NTFLOCATION
			value_parsed = umstTryParseBoolValue(map_from.TryGet("NTFLOCATION", null));
			if (value_parsed != null)
				ntfLocation.value = true;
			// NTFTYPING
			value_parsed = umstTryParseBoolValue(map_from.TryGet("NTFTYPING", null));
			if (value_parsed != null)
				ntfTyping.value = true;
			// CALLMAN
			value_parsed = umstTryParseBoolValue(map_from.TryGet("CALLMAN", null));
			if (value_parsed != null)
				callman.value = true;
		}

		// Service methods
		private int hashPrev = 0;

		private Boolean umstTryParseBoolValue(String str_value) {
			if (str_value != null) {
				if (str_value.equals("1"))
					return true;
				if (str_value.equals("0"))
					return false;
			}
			return null;
		}

		private String umstGetParamBool(String param_name, boolean bvalue) {
			String str = "<" + param_name + ">" + (bvalue ? "1" : "0") + "</" + param_name + ">";
			return str;
		}

		public String umstGetCmd() {
			String str = "<CMD>SETPROTO</CMD>";
			str += umstGetParamBool("MWI", mwi.value);
			str += umstGetParamBool("NTFONLINE", ntfOnline.value);
			str += umstGetParamBool("NTFPHONE", ntfPhone.value);
			str += umstGetParamBool("NTFLOCATION", ntfLocation.value);
			str += umstGetParamBool("NTFTYPING", ntfTyping.value);
			str += umstGetParamBool("CALLMAN", callman.value);
			return str;
		}

	}

	/** Item of ProtoMobileExtensions - boolean parameter with id */
	public class ParamBool extends Param {
		// Fields
		public boolean value;
		private boolean defaultValue;

		// Interface
		public ParamBool(String key_name, boolean default_value) {
			id = key_name;
			value = defaultValue = default_value;
		}

		@Override
		public int hashCode() {
			return (value ? super.hashCode() : id.hashCode());
		}

		public void load() {
			value = parseBool(getParam(id, ""), defaultValue);
		}

		public void save() {
			setParam(id, value ? "1" : "0");
		}

		public void setDefault() {
			value = defaultValue;
		}
	}

	/** Single parameter - id with properties */
	public abstract class Param {
		protected String id;

		public abstract void load();

		public abstract void save();

		public abstract void setDefault();
	}

	// Constructors
	public Cfg(Context ctx) {
		super(ctx, "config");
		Log.d(strIdentity, "Cfg()");
		protoMobileExtensions = new ProtoMobileExtensions();
		locations = new Vector<LocationDefinition>();
		locationUndefined = new LocationDefinition();
		locationsWidget = new Vector<LocationWidget>();
		mailboxesToBeNotified = new Vector<Long>();
		mailboxesWidget = new Vector<Long>();
	}

	// Internal methods
	/** Return maximum possible index of GPS accuracy */
	public int getAccuracyMaxIndex() {
		return 8;
	}

	/** Return GPS accuracy index */
	public int getAccuracyIndex() {
		int ret;
		if (gpsAccuracy <= 50.01f)
			ret = 0;
		else if (gpsAccuracy <= 100.01f)
			ret = 1;
		else if (gpsAccuracy <= 200.01f)
			ret = 2;
		else if (gpsAccuracy <= 400.01f)
			ret = 3;
		else if (gpsAccuracy <= 800.01f)
			ret = 4;
		else if (gpsAccuracy <= 1500.01f)
			ret = 5;
		else if (gpsAccuracy <= 3000.01f)
			ret = 6;
		else if (gpsAccuracy <= 5000.01f)
			ret = 7;
		else
			ret = 8;
		return ret;
	}

	/** Set GPS accuracy by index */
	public void setAccuracyIndex(int idx) {
		// Normalize index
		if (idx < 0)
			idx = 0;
		else if (idx > getAccuracyMaxIndex())
			idx = getAccuracyMaxIndex();
		// Set accuracy
		float new_val;
		switch (idx) {
			case 0:
				new_val = 50.0f;
				break;
			case 1:
				new_val = 100.0f;
				break;
			case 2:
				new_val = 200.0f;
				break;
			case 3:
				new_val = 400.0f;
				break;
			case 4:
				new_val = 800.0f;
				break;
			case 5:
				new_val = 1500.0f;
				break;
			case 6:
				new_val = 3000.0f;
				break;
			case 7:
				new_val = 5000.0f;
				break;
			default:
				new_val = Float.MAX_VALUE;
				break;
		}
		gpsAccuracy = new_val;
	}

	// GPS-related API

	/** Get widget location item for the specified widget, or null */
	public LocationWidget getWidgetLocation(int widget_id) {
		LocationWidget item = null;
		for (int i = 0; i < locationsWidget.size(); ++i) {
			LocationWidget item_current = locationsWidget.get(i);
			if (item_current.widgetId == widget_id) {
				item = item_current;
				break;
			}
		}
		return item;
	}

	/** Set widget location for specified widget */
	public void setWidgetLocation(int widget_id, LocationWidget value) {
		// Set widget ID just in case
		if (value != null)
			value.widgetId = widget_id;
		// Search location in list
		int index = -1;
		for (int i = 0; i < locationsWidget.size(); ++i) {
			LocationWidget item_current = locationsWidget.get(i);
			if (item_current.widgetId == widget_id) {
				index = i;
				break;
			}
		}
		// Do actions
		if (index >= 0) {
			if (value != null)
				locationsWidget.set(index, value);
			else
				locationsWidget.remove(index);
		} else if (value != null) {
			// Add missing item
			locationsWidget.add(value);
		}
	}
	
	/** Obtain vector of location intersections */
	public Vector<LocationDefinition[]> getLocationIntersections(String provider) {
		Vector<LocationDefinition[]> vc_locations = null;
		// Select all intersections
		for (int i = 0; i < locations.size() - 1; ++i) {
			LocationDefinition location_base = locations.elementAt(i);
			Location location_base_system = location_base.getSystemLocation(provider);
			for (int j = i + 1; j < locations.size(); ++j) {
				LocationDefinition location_check = locations.elementAt(j);
				float intersect_check_distance = location_base_system.distanceTo(location_check.getSystemLocation(provider));
				if (intersect_check_distance < location_base.distance + location_check.distance) {
					LocationDefinition location_intersection[] = { location_base, location_check };
					if (vc_locations == null)
						vc_locations = new Vector<LocationDefinition[]>();
					vc_locations.add(location_intersection);
				}
			}
		}
		return vc_locations;
	}

	// General API
	
	/** Returns string with company name, which was recognized by that OEM */
	public String getOemName() {
		switch (recognizeOem())
		{
		case Cfg.OEM_ESNA:
			return "Jaltatia Inc.";
		case Cfg.OEM_3COM:
			return "3COM Inc.";
		case Cfg.OEM_MITEL:
			return "Mitel Networks Corporation";
		case Cfg.OEM_EADS:
			return "Aastra";
		case Cfg.OEM_VMI:
			return "Voice Mobility Inc.";
		default:
			return null;
		}
	}
	
	/** Convert raw OEM value to Cfg.OEM_ constant */
	public int recognizeOem() {
		int ret = Cfg.OEM_UNKNOWN;
		if (oem.equals("1"))
			ret = Cfg.OEM_ESNA;
		else if (oem.equals("2"))
			ret = Cfg.OEM_3COM;
		else if (oem.equals("3"))
			ret = Cfg.OEM_MITEL;
		else if (oem.equals("15"))
			ret = Cfg.OEM_MITEL;
		else if (oem.equals("4"))
			ret = Cfg.OEM_EADS;
		else if (oem.equals("20"))
			ret = Cfg.OEM_EADS;
		else if (oem.equals("5"))
			ret = Cfg.OEM_VMI;
		else if (oem.equals("25"))
			ret = Cfg.OEM_VMI;
		return (ret);
	}

	/** Returns true if the configured server is the test server */
	public boolean testingExtensions() {
		return (umstServer != null && umstServer.hashCode() == HASH_ESNA_SERVER);
	}

	/** Toggle notifications for the mailbox; returns true if they are now enabled */
	public boolean mailboxSwitchNotifications(long mbx_id) {
		boolean ret = false;
		Long obj = mbx_id;
		// Put into data array
		synchronized (mailboxesToBeNotified) {
			if (mailboxesToBeNotified.contains(obj)) {
				mailboxesToBeNotified.remove(obj);
				ret = false;
			} else {
				mailboxesToBeNotified.add(obj);
				ret = true;
			}
		}
		return ret;
	}
	/** Toggle widget use for the mailbox; returns true if it is now enabled */
	public boolean mailboxSwitchWidget(long mbx_id) {
		boolean ret = false;
		Long obj = mbx_id;
		// Put into data array
		synchronized (mailboxesWidget) {
			if (mailboxesWidget.contains(obj)) {
				mailboxesWidget.remove(obj);
				ret = false;
			} else {
				mailboxesWidget.add(obj);
				ret = true;
			}
		}
		return ret;
	}
	

	// Internal methods
	
	/** Save base location attributes into persistent cache */
	private void saveLocationBase(String prefix, LocationSetBase value) {
		// Save fields
		setParam(prefix + "name", value.name);
		setParam(prefix + "availability", Integer.toString(value.availability));
		setParam(prefix + "locationId", Long.toString(value.locationId));
		setParam(prefix + "extensionId", Long.toString(value.extensionId));
		setParam(prefix + "timeOption", Integer.toString(value.timeOption));
	}

	/** Save location attributes into persistent cache */
	private void saveLocation(String prefix, LocationDefinition value) {
		// Save base location values
		saveLocationBase(prefix, value);
		// Save fields
		setParam(prefix + "latitude", Double.toHexString(value.latitude));
		setParam(prefix + "longitude", Double.toHexString(value.longitude));
		setParam(prefix + "accuracy", Float.toHexString(value.accuracy));
		setParam(prefix + "distance", Float.toHexString(value.distance));
	}

	/** Save location attributes into persistent cache */
	private void saveLocationWidget(String prefix, LocationWidget value) {
		// Save base location values
		saveLocationBase(prefix, value);
		// Save fields
		setParam(prefix + "widgetId", Integer.toString(value.widgetId));
		setParam(prefix + "imageId", Integer.toString(value.imageId));
		setParam(prefix + "configured", value.configured ? "1" : "0");
	}

	/** Load location attributes from persistent cache. Location ID must be retrieved separately */
	private LocationDefinition loadLocation(String prefix) {
		try {
			// Construct new location item
			LocationDefinition locn = new LocationDefinition();
			// Load base location values
			if (!loadLocationBase(prefix, locn))
				return null;
			// Load fields
			String s;
			// Latitude
			s = getParam(prefix + "latitude", "");
			if (s.length() == 0)
				return null;
			locn.latitude = Double.parseDouble(s);
			// Longitude
			s = getParam(prefix + "longitude", "");
			if (s.length() == 0)
				return null;
			locn.longitude = Double.parseDouble(s);
			// Accuracy
			s = getParam(prefix + "accuracy", "");
			if (s.length() != 0)
				locn.accuracy = Float.parseFloat(s);
			// Distance
			s = getParam(prefix + "distance", "");
			if (s.length() == 0)
				return null;
			locn.distance = Float.parseFloat(s);
			// Returning elements
			return locn;
		} catch (Exception ex) {
			Log.e("UC.Cfg", "loadLocation() " + ex.toString());
			return null;
		}
	}

	/** Load location attributes from persistent cache. Location ID must be retrieved separately */
	private LocationWidget loadLocationWidget(String prefix) {
		try {
			// Construct new location item
			LocationWidget locn = new LocationWidget();
			// Load base location values
			if (!loadLocationBase(prefix, locn))
				return null;
			// Load fields
			String s;
			// Widget ID
			s = getParam(prefix + "widgetId", "");
			if (s.length() == 0)
				return null;
			locn.widgetId = Integer.parseInt(s);
			// Image ID
			s = getParam(prefix + "imageId", "");
			if (s.length() == 0)
				return null;
			locn.imageId = Integer.parseInt(s);
			// Configured state
			s = getParam(prefix + "configured", "");
			if (s.length() == 0)
				return null;
			locn.configured = !(s.equals("0"));
			// Returning elements
			return locn;
		} catch (Exception ex) {
			Log.e("UC.Cfg", "loadLocationWidget() " + ex.toString());
			return null;
		}
	}

	/** Load base location attributes from persistent cache. Location ID must be retrieved separately */
	private boolean loadLocationBase(String prefix, LocationSetBase locn) {
		try {
			// Name
			locn.name = getParam(prefix + "name", "");
			// Availability
			locn.availability = parseInt(getParam(prefix + "availability", "-1"), -1);
			// Location ID
			locn.locationId = parseLong(getParam(prefix + "locationId", "-1"), -1L);
			// Extension ID
			locn.extensionId = parseLong(getParam(prefix + "extensionId", "-1"), -1L);
			// Time option
			locn.timeOption = parseInt(getParam(prefix + "timeOption", "" + (int)0), 0);
			// Returning elements
			return true;
		} catch (Exception ex) {
			Log.e("UC.Cfg", "loadLocationBase() " + ex.toString());
			return false;
		}
	}

	/** Load all parameters from persistent cache */
	protected void loadParams() {
		Log.d(strIdentity, "loadParams() Start");
		// Load simple params
		connectionSpecific = getParam("connectionSpecific", "");
		loggedIn = parseInt(getParam("loggedIn", "0"), 0) > 0;
		widgetDisabled = parseInt(getParam("widgetDisabled", "0"), 0) > 0;
		seachCacheBuiltFor = getParam("seachCacheBuiltFor", "");
		searchCacheLastUpdate = parseLong(getParam("searchCacheLastUpdate", "0"), 0);
		installationId = getParam("installationId", "");
		oem = getParam("oem", "");
		smartCallsKey = getParam("smartCallsKey", "");
		smartCallsHash = getParam("smartCallsHash", "");
		smartCallsExpire = parseLong(getParam("smartCallsExpire", "0"), 0);
		smartCallsLastCheck = parseLong(getParam("smartCallsLastCheck", "0"), 0);
		umstServer = getParam("server", "");
		umstPort = parseInt(getParam("port", "13777"), 13777);
		useSso = parseInt(getParam("useSso", "0"), 0) > 0;
		userCompany = getParam("company", "");
		userMailbox = getParam("mailbox", "");
		userPassword = getParam("password", "");
		ownPhone = getParam("phone", "");
		ownPhoneDetected = getParam("phoneDetected", "");
		tmpPhone = getParam("tmpPhone", "");
		aaNumber = getParam("aaNumber", "");
		langCurrent = parseInt(getParam("lang", "0"), 0);
		callHistoryMask = parseInt(getParam("callhist", "0"), 0);
		callOutboundControl = parseInt(getParam("callOutboundControl", "1"), 1) > 0;
		callBackShowEachTime = parseInt(getParam("callBackShowEachTime", "1"), 1) > 0;
		callBackAllowDirect = parseInt(getParam("callBackAllowDirect", "0"), 0) > 0;
		callBackKind = parseInt(getParam("callBackKind", "0"), 0);
		callBackSpecified = getParam("callBackSpecified", "");
		callBackRegistered = parseLong(getParam("callBackRegistered", "0"), 0);
		callBackAutoanswer = parseInt(getParam("callBackAutoanswer", "0"), 0) > 0;
		callBackAutoanswerFrom = getParam("callBackAutoanswerFrom", "");
		suppressSpatialTrackingNotice = parseInt(getParam("noTrackingNotice", "0"), 0) > 0;
		startOnBoot = parseInt(getParam("startOnBoot", "1"), 1) > 0;
		gpsVerbose = parseInt(getParam("gpsVerbose", "0"), 0) > 0;
		gpsAccuracy = parseFloat(getParam("gpsAccuracy", ""), Float.MAX_VALUE);
		gpsPollPeriod = parseLong(getParam("gpsPollPeriod", "1"), 1);
		gpsProviders = parseInt(getParam("gpsProviders", "0"), 0);
		if (gpsProviders <= 0)
			gpsProviders = GPSPROVIDERS_NET;
		gpsLogAutorefresh = parseInt(getParam("gpsLogAutorefresh", "1"), 1) > 0;
		ntfLantalk = parseInt(getParam("ntfLantalk", "1"), 1) > 0;
		ntfNewCall = parseInt(getParam("ntfNewCall", "1"), 1) > 0;
		ntfMwi = parseInt(getParam("ntfMwi", "1"), 1) > 0;
		statusBarIcon = parseInt(getParam("statusBarIcon", "1"), 1) > 0;
		aaAskPassword = parseInt(getParam("aaAskPassword", "1"), 1) > 0;
		aaShowSettings = parseInt(getParam("aaShowSettings", "1"), 1) > 0;
		notificationPopup = parseInt(getParam("notificationPopup", "1"), 0) > 0;
		gps = parseInt(getParam("gps", "0"), 0) > 0;
		// Load mobile extensions
		protoMobileExtensions.load();
		// Load recent dial history
		recentDials.load();
		recentMailboxes.load();
		// Load GPS locations
		{
			int i, n;
			// Load list size
			n = parseInt(getParam("locations", "0"), 0);
			Log.d(strIdentity, "loadParams() GPS locations to load: " + Integer.toString(n));
			// Load elements
			locations.clear();
			try {
				for (i = 0; i < n; ++i) {
					LocationDefinition loc = loadLocation("loc" + Integer.toString(i));
					if (loc != null)
						locations.add(loc);
				}
				// Load location value "undefined"
				locationUndefined = loadLocation("locUndef");
				if (locationUndefined == null)
					locationUndefined = new LocationDefinition();
			} catch (Exception ex) {
				Log.e(strIdentity, "loadParams() Exception while loading locations: " + ex.toString());
			}
			Log.d(strIdentity, "loadParams() GPS locations loaded: " + Integer.toString(locations.size()));
		}
		// Load widget locations
		{
			int i, n;
			// Load list size
			n = parseInt(getParam("locations_widget", "0"), 0);
			Log.d(strIdentity, "loadParams() Widget locations to load: " + Integer.toString(n));
			// Load elements
			locationsWidget.clear();
			try {
				for (i = 0; i < n; ++i) {
					LocationWidget loc = loadLocationWidget("loc_w" + Integer.toString(i));
					if (loc != null)
						locationsWidget.add(loc);
				}
			} catch (Exception ex) {
				Log.e(strIdentity, "loadParams() Exception while loading widget locations: " + ex.toString());
			}
			Log.d(strIdentity, "loadParams() Widget locations loaded: " + Integer.toString(locationsWidget.size()));
		}
		// Load favorites mailboxes list
		{
			int n;
			// Load list size
			n = parseInt(getParam("mbxntf", "0"), 0);
			// Load elements
			mailboxesToBeNotified.clear();
			try {
				for (int i = 0; i < n; ++i) {
					long mbx_id = parseLong(getParam("mbxntf" + Integer.toString(i), "0"), 0);
					if (mbx_id != 0) {
						Long obj = mbx_id;
						if (!mailboxesToBeNotified.contains(obj))
							mailboxesToBeNotified.add(obj);
					}
				}
			} catch (Exception ex) {
				// Ignore all possible exceptions in parsing values
			}
		}
		// Load widget-enabled mailboxes
		{
			int n;
			// Load list size
			n = parseInt(getParam("mbxwidget", "0"), 0);
			// Load elements
			mailboxesWidget.clear();
			try {
				for (int i = 0; i < n; ++i) {
					long mbx_id = parseLong(getParam("mbxwidget" + Integer.toString(i), "0"), 0);
					if (mbx_id != 0) {
						Long obj = mbx_id;
						if (!mailboxesWidget.contains(obj))
							mailboxesWidget.add(obj);
					}
				}
			} catch (Exception ex) {
				// Ignore all possible exceptions in parsing values
			}
		}
	}

	/** Calculate hash code on all items of this class */
	public int hashCode() {
		int hash_code = 0x2CE3C3E0;
		// Calculate current hash code
		hash_code = hashAdd(hash_code, connectionSpecific);
		hash_code = hashAdd(hash_code, recentDials);
		hash_code = hashAdd(hash_code, recentMailboxes);
		hash_code = hashAdd(hash_code, protoMobileExtensions);
		hash_code = hashAdd(hash_code, locations.size());
		for (int i = 0; i < locations.size(); ++i) {
			LocationDefinition loc = locations.get(i);
			hash_code = hashAdd(hash_code, loc);
		}
		hash_code = hashAdd(hash_code, locationsWidget.size());
		for (int i = 0; i < locationsWidget.size(); ++i) {
			LocationWidget loc = locationsWidget.get(i);
			hash_code = hashAdd(hash_code, loc);
		}
		hash_code = hashAdd(hash_code, locationUndefined);
		hash_code = hashAdd(hash_code, mailboxesToBeNotified.size());
		for (int i = 0; i < mailboxesToBeNotified.size(); ++i)
			hash_code = hashAdd(hash_code, mailboxesToBeNotified.get(i));
		hash_code = hashAdd(hash_code, mailboxesWidget.size());
		for (int i = 0; i < mailboxesWidget.size(); ++i)
			hash_code = hashAdd(hash_code, mailboxesWidget.get(i));
		hash_code = hashAdd(hash_code, seachCacheBuiltFor);
		hash_code = hashAdd(hash_code, searchCacheLastUpdate);
		hash_code = hashAdd(hash_code, loggedIn);
		hash_code = hashAdd(hash_code, widgetDisabled);
		hash_code = hashAdd(hash_code, installationId);
		hash_code = hashAdd(hash_code, oem);
		hash_code = hashAdd(hash_code, smartCallsKey);
		hash_code = hashAdd(hash_code, smartCallsHash);
		hash_code = hashAdd(hash_code, smartCallsExpire);
		hash_code = hashAdd(hash_code, smartCallsLastCheck);
		hash_code = hashAdd(hash_code, umstServer);
		hash_code = hashAdd(hash_code, umstPort);
		hash_code = hashAdd(hash_code, useSso);
		hash_code = hashAdd(hash_code, userCompany);
		hash_code = hashAdd(hash_code, userMailbox);
		hash_code = hashAdd(hash_code, userPassword);
		hash_code = hashAdd(hash_code, ownPhone);
		hash_code = hashAdd(hash_code, ownPhoneDetected);
		hash_code = hashAdd(hash_code, tmpPhone);
		hash_code = hashAdd(hash_code, aaNumber);
		hash_code = hashAdd(hash_code, langCurrent);
		hash_code = hashAdd(hash_code, callHistoryMask);
		hash_code = hashAdd(hash_code, startOnBoot);
		hash_code = hashAdd(hash_code, gpsVerbose);
		hash_code = hashAdd(hash_code, gpsAccuracy);
		hash_code = hashAdd(hash_code, gpsPollPeriod);
		hash_code = hashAdd(hash_code, gpsProviders);
		hash_code = hashAdd(hash_code, gpsLogAutorefresh);
		hash_code = hashAdd(hash_code, ntfNewCall);
		hash_code = hashAdd(hash_code, ntfLantalk);
		hash_code = hashAdd(hash_code, ntfMwi);
		hash_code = hashAdd(hash_code, statusBarIcon);
		hash_code = hashAdd(hash_code, aaAskPassword);
		hash_code = hashAdd(hash_code, callOutboundControl);
		hash_code = hashAdd(hash_code, suppressSpatialTrackingNotice);
		hash_code = hashAdd(hash_code, callBackShowEachTime);
		hash_code = hashAdd(hash_code, callBackAllowDirect);
		hash_code = hashAdd(hash_code, callBackKind);
		hash_code = hashAdd(hash_code, callBackSpecified);
		hash_code = hashAdd(hash_code, callBackRegistered);
		hash_code = hashAdd(hash_code, callBackAutoanswer);
		hash_code = hashAdd(hash_code, callBackAutoanswerFrom);
		hash_code = hashAdd(hash_code, aaShowSettings);
		hash_code = hashAdd(hash_code, notificationPopup);
		hash_code = hashAdd(hash_code, gps);
		return hash_code;
	}

	/** Save all parameters into persistent cache */
	protected boolean saveParams() {
		// Save simple params
		setParam("connectionSpecific", connectionSpecific);
		setParam("seachCacheBuiltFor", seachCacheBuiltFor);
		setParam("searchCacheLastUpdate", String.valueOf(searchCacheLastUpdate));
		setParam("loggedIn", loggedIn ? "1" : "0");
		setParam("widgetDisabled", widgetDisabled ? "1" : "0");
		setParam("installationId", installationId);
		setParam("oem", oem);
		setParam("smartCallsKey", smartCallsKey);
		setParam("smartCallsHash", smartCallsHash);
		setParam("smartCallsExpire", String.valueOf(smartCallsExpire));
		setParam("smartCallsLastCheck", String.valueOf(smartCallsLastCheck));
		setParam("server", umstServer);
		setParam("port", String.valueOf(umstPort));
		setParam("useSso", useSso ? "1" : "0");
		setParam("company", userCompany);
		setParam("mailbox", userMailbox);
		setParam("password", userPassword);
		setParam("phone", ownPhone);
		setParam("phoneDetected", ownPhoneDetected);
		setParam("tmpPhone", tmpPhone);
		setParam("aaNumber", aaNumber);
		setParam("lang", String.valueOf(langCurrent));
		setParam("callhist", String.valueOf(callHistoryMask));
		setParam("startOnBoot", startOnBoot ? "1" : "0");
		setParam("gpsVerbose", gpsVerbose ? "1" : "0");
		setParam("gpsAccuracy", Float.toHexString(gpsAccuracy));
		setParam("gpsPollPeriod", String.valueOf(gpsPollPeriod));
		setParam("gpsProviders", String.valueOf(gpsProviders));
		setParam("gpsLogAutorefresh", gpsLogAutorefresh ? "1" : "0");
		setParam("ntfNewCall", ntfNewCall ? "1" : "0");
		setParam("ntfLantalk", ntfLantalk ? "1" : "0");
		setParam("ntfMwi", ntfMwi ? "1" : "0");
		setParam("statusBarIcon", statusBarIcon ? "1" : "0");
		setParam("aaAskPassword", aaAskPassword ? "1" : "0");
		setParam("callOutboundControl", callOutboundControl ? "1" : "0");
		setParam("noTrackingNotice", suppressSpatialTrackingNotice ? "1" : "0");
		setParam("callBackShowEachTime", callBackShowEachTime ? "1" : "0");
		setParam("callBackAllowDirect", callBackAllowDirect ? "1" : "0");
		setParam("callBackKind", String.valueOf(callBackKind));
		setParam("callBackSpecified", callBackSpecified);
		setParam("callBackShowEachTime", callBackShowEachTime ? "1" : "0");
		setParam("callBackRegistered", String.valueOf(callBackRegistered));
		setParam("callBackAutoanswer", callBackAutoanswer ? "1" : "0");
		setParam("callBackAutoanswerFrom", callBackAutoanswerFrom);
		setParam("aaShowSettings", aaShowSettings ? "1" : "0");
		setParam("notificationPopup", notificationPopup ? "1" : "0");
		setParam("gps", gps ? "1" : "0");
		// Save mobile extensions
		protoMobileExtensions.save();
		// Save recent dial history
		recentDials.save();
		recentMailboxes.save();
		// Save GPS locations
		{
			// Save list size
			setParam("locations", String.valueOf(locations.size()));
			// Save elements
			for (int i = 0; i < locations.size(); ++i) {
				LocationDefinition loc = locations.get(i);
				saveLocation("loc" + Integer.toString(i), loc);
			}
			// Save location value "undefined"
			saveLocation("locUndef", locationUndefined);
		}
		// Save Widget locations
		{
			// Save list size
			setParam("locations_widget", String.valueOf(locationsWidget.size()));
			// Save elements
			for (int i = 0; i < locationsWidget.size(); ++i) {
				LocationWidget loc = locationsWidget.get(i);
				saveLocationWidget("loc_w" + Integer.toString(i), loc);
			}
		}
		// Save favorites mailboxes list
		{
			// Save list size
			setParam("mbxntf", String.valueOf(mailboxesToBeNotified.size()));
			// Save elements
			for (int i = 0; i < mailboxesToBeNotified.size(); ++i) {
				Long obj = mailboxesToBeNotified.get(i);
				setParam("mbxntf" + String.valueOf(i), obj.toString());
			}
		}
		// Save widget-enabled mailboxes list
		{
			// Save list size
			setParam("mbxwidget", String.valueOf(mailboxesWidget.size()));
			// Save elements
			for (int i = 0; i < mailboxesWidget.size(); ++i) {
				Long obj = mailboxesWidget.get(i);
				setParam("mbxwidget" + String.valueOf(i), obj.toString());
			}
		}
		return true;
	}
}
