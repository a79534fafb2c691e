/*
 * Refreshes the app's home-screen widgets with mailbox presence and the user's current location.
 * start() checks connectivity and launches the service with an identity extra. handleCommand()
 * claims the instance and runs handleCommandInt() on a worker thread. That method either reuses
 * already-loaded runtime data or opens a ThreadSocket, and socket callbacks then drive login,
 * group, contact and location requests until success() fills the widgets. Static deadlines
 * throttle repeated updates across instances, and the static running field lets a newer session
 * stop an older one. success(), err() and doStop() are guarded by the workDone and stopped flags,
 * so the first outcome wins.
 */
package com.ralvolio.UCMobile;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;
import com.ralvolio.UCMobile.sys.VersionVerification;
import com.ralvolio.UCMobile.ucobjects.Map;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ucobjects.UCResponse_MBXITEM;

import java.util.Comparator;
import java.util.Date;
import java.util.TreeSet;
import java.util.Vector;

public class UCAppWidgetUpdateService extends UCWidgetService {
	public static final String PARCEL_ARRAY_WIDGET_INFO = "WIDGETIDS2UPDATE";

	private static final String strIdentity = "UC.WidgetUpdateSvc";

	/**
	 * Deadline in SystemClock.elapsedRealtime() milliseconds, shared by all instances; zero means
	 * no deadline has been set yet. It is set 40 s ahead once a network update is allowed.
	 */
	private static long delayedTillHeavyUpdate;
	/**
	 * Like delayedTillHeavyUpdate but set 4 s ahead on every attempt that passes the configuration
	 * checks.
	 */
	private static long delayedTillLightUpdate;
	/**
	 * The instance whose socket session is active; a newer one stops it before connecting, and
	 * doStop clears it only if it still points to itself.
	 */
	private static UCAppWidgetUpdateService running;

	private AppWidgetManager appWidgetManager;

	/**
	 * Shared counter that numbers generated identities, such as "start1", "start2" and "unknown3".
	 */
	private static int startNo = 1;

	private String title = "";
	private UCCurrentLocation currentLocation = null;
	private Vector<UCGroup> groups = new Vector<>();
	/**
	 * Holds the MailboxIDs already added, so the same mailbox is never added twice, whether it
	 * comes from reused runtime data or from several group contact lists.
	 */
	private Vector<Long> mailboxeIds = new Vector<>();
	private String identity = "?";
	/**
	 * Sorts by Mailbox length first and then lexicographically, so digit strings come out in
	 * numeric order: "9" < "10" < "100". An entry that is null or has a null Mailbox compares
	 * equal to every other entry, and the TreeSet treats such pairs as duplicates.
	 */
	private TreeSet<UCContactRuntime> mailboxes = new TreeSet<>(new Comparator<UCContactRuntime>() {
		@Override
		public int compare(UCContactRuntime uc1, UCContactRuntime uc2) {
			if (uc1 == null || uc2 == null || uc1.Mailbox == null || uc2.Mailbox == null)
				return 0;

			int len1 = uc1.Mailbox.length();
			int len2 = uc2.Mailbox.length();

			if (len1 == len2) {
				return uc1.Mailbox.compareTo(uc2.Mailbox);
			} else if (len1 > len2) {
				return 1;
			} else {
				return -1;
			}
		}
	});

	/**
	 * Queries the Large, Small and Resize providers in that order and returns at the first one
	 * that has any id; a null id array counts as empty.
	 */
	public static boolean hasWidgets(Context context, AppWidgetManager appWidgetManager) {
		int len;

		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderLarge.class));
		len = (ids == null) ? 0 : ids.length;
		if (len > 0)
			return true;

		ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderSmall.class));
		len = (ids == null) ? 0 : ids.length;
		if (len > 0)
			return true;

		ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderResize.class));
		len = (ids == null) ? 0 : ids.length;
		if (len > 0)
			return true;

		return false;
	}

	public static int[] getWidgetIds(Context context) {
		return getWidgetIds(context, AppWidgetManager.getInstance(context));
	}

	/**
	 * Joins the ids of the three providers in the order Large, Small, Resize, for example [3,7],
	 * [] and [12] give [3,7,12]. It returns null when there are no ids, and a provider's own array
	 * when only that provider has ids.
	 */
	public static int[] getWidgetIds(Context context, AppWidgetManager appWidgetManager) {
		int[] ids1 = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderLarge.class));
		int[] ids2 = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderSmall.class));
		int[] ids3 = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderResize.class));
		int len1 = (ids1 == null) ? 0 : ids1.length;
		int len2 = (ids2 == null) ? 0 : ids2.length;
		int len3 = (ids3 == null) ? 0 : ids3.length;
		int total_len = len1 + len2 + len3;

		if (total_len > 0) {
			int destOffset;

			if (len2 == 0 && len3 == 0)
				return ids1;
			if (len1 == 0 && len3 == 0)
				return ids2;
			if (len1 == 0 && len2 == 0)
				return ids3;

			int[] result = new int[total_len];
			destOffset = 0;

			if (len1 > 0) {
				System.arraycopy(ids1, 0, result, destOffset, len1);
				destOffset += len1;
			}

			if (len2 > 0) {
				System.arraycopy(ids2, 0, result, destOffset, len2);
				destOffset += len2;
			}

			if (len3 > 0) {
				System.arraycopy(ids3, 0, result, destOffset, len3);
			}

			return result;
		} else {
			return null;
		}
	}

	public static void start(Context context, boolean showErrorInWidgetNoConnection) {
		// Post-increment makes each call use a new number even when the service is not started.
		String id = "start" + String.valueOf(startNo++);
		start(context, id, showErrorInWidgetNoConnection);
	}

	public static void start(Context context, String id, boolean showErrorInWidget) {
		// Without connectivity, no service is started; the error is shown only when the caller
		// asks for it.
		if (!Rt.checkConnectivity(context, id)) {
			UcLog.e(strIdentity, id + " - No connectivity, not starting service");

			if (showErrorInWidget) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				UCMobileRC rc = getRc(getCfg(context));
				// Error code "09" goes into the %s placeholder; other failure paths use their own
				// codes in the same way.
				String str = rc.str(R.string.IDS_WIDGET_ERROR).replace("%s", "09");
				int appWidgetIds[] = getWidgetIds(context, appWidgetManager);

				if (appWidgetIds != null) {
					for (int i = 0; i < appWidgetIds.length; i++) {
						try {
							// A failure on one widget is ignored so the rest are still painted.
							BroadcastReceiverWidget.setupWidget(appWidgetIds[i], appWidgetManager, context, rc, str);
						} catch (Exception ignored) {

						}
					}
				}
			}

			return;
		}

		Intent intent = new Intent(context, UCAppWidgetUpdateService.class);
		intent.putExtra("forced.forced", showErrorInWidget);
		intent.putExtra("identity.identity", id);

		context.startService(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		UcLog.i(strIdentity, "onStart()");
		handleCommand(intent, startId);
	}

	@SuppressWarnings("static-method")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		UcLog.i(strIdentity, "onStartCommand()");
		handleCommand(intent, startId);
		// START_NOT_STICKY keeps the system from recreating the service after it is killed; the
		// next start() call triggers a new update.
		return Service.START_NOT_STICKY;
	}

	private void handleCommand(Intent intent, final int startId) {
		UcLog.init(this, "iLinkPro");
		boolean instUsed;

		// Checking and setting instanceUsed under the lock lets only one command per instance get
		// past this point until doStop resets the flag.
		synchronized (this) {
			instUsed = instanceUsed;

			if (!instUsed)
				instanceUsed = true;
		}

		if (instUsed) {
			UcLog.l(strIdentity, "handleCommand - instance used, returning");
			return;
		}

		this.identity = intent.getExtras().getString("identity.identity");

		if (this.identity == null) {
			this.identity = "unknown" + String.valueOf(startNo++);
		}

		// Adds the instance hash in hex, giving for example "start3.1a2b3c", so log lines from
		// different instances can be told apart.
		this.identity += "." + Integer.toHexString(this.hashCode());

		UcLog.l(strIdentity, "handleCommand, startId = " + String.valueOf(startId));

		if (this.appWidgetManager == null) {
			this.appWidgetManager = AppWidgetManager.getInstance(this);
		}

		// With no widgets placed there is nothing to update, so the service stops without any
		// network work.
		if (!hasWidgets(this, this.appWidgetManager)) {
			UcLog.l(strIdentity, "No widgets");
			stopSelf();
		} else {
			UcLog.i(strIdentity, "handleCommand(), startId = " + Integer.toString(startId));
			// The network work runs off the main thread; doStop compares thread ids so that it
			// never interrupts the thread it is called from.
			thread = new Thread() {
				@Override
				public void run() {
					UncaughtExHandler.set(UCAppWidgetUpdateService.this);
					handleCommandInt();
					UCAppWidgetUpdateService.this.thread = null;
				}
			};

			thread.start();
		}
	}

	private void handleCommandInt() {
		// A previous outcome on this instance makes the thread exit without doing anything.
		if (stopped || workDone) {
			UcLog.l(strIdentity, "Stopped or work done");
			return;
		}

		UcLog.l(strIdentity, "handleCommandInt");

		try {
			cfg = getCfg(this);
			rc = getRc(cfg);
			BroadcastReceiverWidget.ensureScheduler(this);

			// Both early errors use the error-only widget update (false) instead of a full widget
			// setup.
			if (!canAutoconnect()) {
				UcLog.l(strIdentity, "Not configured");
				err(rc.str(R.string.IDS_WIDGET_NOT_CONFIGURED), false);
				return;
			}

			if (cfg.widgetDisabled) {
				UcLog.l(strIdentity, "Widget disabled");
				err(rc.str(R.string.IDS_ERR_WRONGPASSWORD), false);
				return;
			}

			// Light throttle: an attempt at elapsed 100000 sets the deadline to 104000, so a
			// second attempt at 102000 is refused and stops the service.
			if (SystemClock.elapsedRealtime() < delayedTillLightUpdate && delayedTillLightUpdate != 0) {
				UcLog.l(strIdentity, "Repetitive light update refused");
				doStop();
				return;
			}

			// Set before the reuse check, so a reused update also blocks light attempts for the
			// next 4 s.
			delayedTillLightUpdate = SystemClock.elapsedRealtime() + 1000 * 4;

			// successReuse() also returns true when this instance is already stopped or done, so
			// the method ends here in that case as well.
			if (successReuse()) {
				UcLog.d(strIdentity, "UCCM data reused");
				doStop();
				return;
			}

			// Widgets are first painted from the previous update, and the code then goes on to
			// fetch fresh data unless the heavy throttle refuses.
			if (BroadcastReceiverWidget.canUseLastUpdate()) {
				UcLog.d(strIdentity, "Using prev data first");

				if (this.appWidgetManager == null) {
					this.appWidgetManager = AppWidgetManager.getInstance(this);
				}

				int appWidgetIds[] = getWidgetIds(this, this.appWidgetManager);

				if (appWidgetIds != null) {
					for (int i = 0; i < appWidgetIds.length; i++) {
						BroadcastReceiverWidget.setupWidget(appWidgetIds[i], this.appWidgetManager, this, rc, 0);
					}
				}
			}

			// The heavy deadline is checked only after the previous data may have been shown, so a
			// refused attempt still refreshes the widgets from cached data.
			if (SystemClock.elapsedRealtime() < delayedTillHeavyUpdate && delayedTillHeavyUpdate != 0) {
				UcLog.l(strIdentity, "Repetitive heavy update refused");
				doStop();
				return;
			}

			delayedTillHeavyUpdate = SystemClock.elapsedRealtime() + 1000 * 40;

			// Only one socket session is kept at a time: the older instance is stopped, and any
			// failure while doing so is ignored.
			if (running != null) {
				UcLog.l(strIdentity, "Killing prev service");

				try {
					running.doStop();
				} catch (Exception ignored) {

				}
			}

			running = this;
			// The title is the single sign-on string, the bare mailbox, or mailbox@company when a
			// company is set, for example "200@acme". A successful LOGGEDIN replaces it.
			this.title = cfg.useSso ? rc.str(R.string.SINGLE_SIGNON) : ((cfg.userCompany == null || cfg.userCompany.length() <= 0) ? cfg.userMailbox : cfg.userMailbox + "@" + cfg.userCompany);
			authorized = false;
			// Creating the socket starts the session; its progress arrives through the
			// ThreadSocket* callbacks below.
			threadSocket = new ThreadSocket(this, null, cfg.umstServer, cfg.umstPort, true);
			UcLog.d(strIdentity, "threadSocket created");

			if (cfg.useSso) {
				runSso();
			} else {
				connectChangePasswordFinish();
			}
		} catch (Exception e) {
			UcLog.e(strIdentity, "Ex: " + e.toString());
			// Any exception during setup is shown with code "01" as a full widget.
			err(rc.str(R.string.IDS_WIDGET_ERROR).replace("%s", "01"), true);
		}
	}

	/**
	 * Copies title, location and the mailboxes allowed for widgets from already-loaded runtime
	 * data. It needs that data to be both logged in and initialized, and otherwise returns false
	 * so a network fetch follows.
	 */
	private boolean successReuse() {
		if (stopped || workDone)
			return true;

		if (Rt.rt == null)
			return false;

		if (!Rt.rt.loggedIn)
			return false;

		if (!Rt.rt.initialized)
			return false;

		try {
			title = Rt.rt.title;
			currentLocation = Rt.rt.currentLocation;

			for (int i = 0; i < Rt.rt.mailboxes.size(); i++) {
				UCContactRuntime m = Rt.rt.mailboxes.elementAt(i);

				if (cfg.mailboxCanWorkWithWidget(m.MailboxID)) {
					Long mid = Long.valueOf(m.MailboxID);

					if (!mailboxeIds.contains(mid)) {
						mailboxeIds.add(mid);
						mailboxes.add(m);
					}
				}
			}

			// success() stops the service; the caller's later doStop() does nothing because
			// stopped is already set.
			success();
			return true;
		} catch (Exception ex) {
			UcLog.e("successReuse", ex.toString());

			// Partial results are cleared so that a later fill starts from empty collections.
			mailboxeIds.clear();
			mailboxes.clear();

			return false;
		}
	}

	/**
	 * Builds parallel arrays in comparator order from the collected mailboxes and pushes them to
	 * every widget; it runs at most once per instance because workDone is set first.
	 */
	private void success() {
		if (stopped || workDone)
			return;

		workDone = true;

		UcLog.i(strIdentity, "success()");
		int appWidgetIds[];
		String[] mboxStrs;
		long[] mboxIds;
		int[] mboxImgs;
		String[] mboxDescs;
		boolean[] mboxOffline;
		String locationFromStr;
		int locationFromImageId;

		try {
			if (this.appWidgetManager == null) {
				this.appWidgetManager = AppWidgetManager.getInstance(this);
			}

			mboxStrs = new String[mailboxes.size()];
			mboxIds = new long[mailboxes.size()];
			mboxImgs = new int[mailboxes.size()];
			mboxDescs = new String[mailboxes.size()];
			mboxOffline = new boolean[mailboxes.size()];
			int idx = -1;

			for (UCContactRuntime mbox : mailboxes) {
				idx++;
				int locType = mbox.LocationType;
				// The icon depends on both location type and login state; the offline flag is
				// taken separately from Availability.
				int imageId = mbox.LoggedIn ? Rt.imageIdForLocationType(locType, false) : Rt.imageIdForLocationTypeOffline(locType, false);
				mboxStrs[idx] = mbox.Mailbox;
				mboxIds[idx] = mbox.MailboxID;
				mboxImgs[idx] = imageId;
				mboxDescs[idx] = mbox.toString();
				mboxOffline[idx] = !mbox.Availability;
			}

			// The label is "Name (Ext)" and may get a suffix when the location does not follow the
			// current one: Till 0 and 1 add fixed texts, 2 adds an end time, and other values add
			// nothing. A null currentLocation throws here, so the outer catch skips the widget
			// update.
			locationFromStr = currentLocation.LocationName;
			locationFromStr += " (" + currentLocation.Ext + ")";
			locationFromImageId = Rt.imageIdForLocationType(currentLocation.LocationType, false);

			if (!currentLocation.LocFollowCurrent) {
				int till = currentLocation.Till;

				if (till == 0) {
					locationFromStr += ", " + rc.str(R.string.IDS_LOC_UNTILCHANGE);
				} else if (till == 1) {
					locationFromStr += ", " + rc.str(R.string.IDS_LOC_UNTILSCHED);
				} else if (till == 2) {
					// The end time is converted to local time through this session's umst, or else
					// the runtime's umst; if conversion fails, the unconverted time is shown.
					Date time = StringExt.UCDateToDate(currentLocation.Time, false);

					try {
						if (umst != null) {
							time = umst.timeLocal(time);
						} else if (Rt.rt != null && Rt.rt.umst != null) {
							time = Rt.rt.umst.timeLocal(time);
						}
					} catch (Exception ignored) {

					}

					locationFromStr += ", " + rc.str(R.string.IDS_LOC_TILLTIME) + " " + Rt.formatDate(rc, time);
				}
			}

			appWidgetIds = getWidgetIds(this, this.appWidgetManager);

			if (appWidgetIds != null) {
				UcLog.l(strIdentity, "success() updating widgets");

				for (int i = 0; i < appWidgetIds.length; i++) {
					try {
						BroadcastReceiverWidget.setupWidget(appWidgetIds[i], this.appWidgetManager, this, rc, locationFromStr, !currentLocation.Available, locationFromImageId, 0, this.title, 0, mboxIds, mboxStrs, mboxImgs, mboxDescs, mboxOffline, null);
					} catch (Exception ex) {
						UcLog.e(strIdentity, "success() widget " + String.valueOf(i) + " update ex: " + ex.toString());
					}
				}
			}
		} catch (Exception ex) {
			UcLog.e(strIdentity, "success() ex: " + ex.toString());
		}

		// Runs even after an exception, so the service always stops once success() passes its
		// guard.
		doStop();
	}

	/**
	 * Shows an error on every widget, but only if no outcome was recorded before. setupWholeWidget
	 * chooses a full widget setup carrying the message instead of the error-only update.
	 */
	private void err(String str, boolean setupWholeWidget) {
		UcLog.e(strIdentity, "ERR: " + str);

		if (workDone) {
			UcLog.i(strIdentity, "Ignored (work done)");
			return;
		}

		workDone = true;

		if (this.appWidgetManager == null) {
			this.appWidgetManager = AppWidgetManager.getInstance(this);
		}

		int appWidgetIds[] = getWidgetIds(this, this.appWidgetManager);

		if (appWidgetIds != null) {
			for (int i = 0; i < appWidgetIds.length; i++) {
				try {
					int widgetId = appWidgetIds[i];

					if (setupWholeWidget) {
						BroadcastReceiverWidget.setupWidget(widgetId, this.appWidgetManager, this, rc, str);
					} else {
						BroadcastReceiverWidget.setupWidgetError(widgetId, this.appWidgetManager, this, str);
					}
				} catch (Exception ex) {
					UcLog.e(strIdentity, "err() ex: " + ex.toString());
				}
			}
		}

		doStop();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onSslStagePassed() {
		// These stay empty if package info cannot be read, which gives "/" as the version part of
		// the login.
		String packageVersion = "";
		String packageBuild = "";

		try {
			String clientVersion = Integer.valueOf(VersionVerification.apiLevel()).toString();
			String clientDevice = VersionVerification.platform(true);

			try {
				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				packageVersion = pinfo.versionName;
				packageBuild = String.valueOf(pinfo.versionCode);
			} catch (Exception e1) {
			}

			// Sends the login as "AndroidWidget/<api level>/<platform>" with
			// "<versionName>/<versionCode>" and the own phone; the LOGGEDIN reply is handled in
			// ThreadSocketSentence.
			umst.UCLogin("AndroidWidget/" + clientVersion + "/" + clientDevice, packageVersion + "/" + packageBuild, cfg.ownPhone);
		} catch (Exception ex) {
			// Failure to build or send the login shows code "02".
			err(rc.str(R.string.IDS_WIDGET_ERROR).replace("%s", "02"), true);
		}
	}

	// --- Overrides

	@Override
	public void ThreadSocketConnected(ThreadSocket socket) {
		UcLog.i(strIdentity, "ThreadSocketConnected");
		// A connected socket first goes through the SSL test, not straight to login.
		doSslTest();
	}

	@Override
	public void ThreadSocketDisconnected(ThreadSocket socket, int reason, String aux) {
		if (aux == null)
			aux = "/null/";

		UcLog.l(strIdentity, "ThreadSocketDisconnected, reason " + String.valueOf(reason) + ": " + aux);

		// A disconnect after an outcome is expected (doStop forces it) and is not an error.
		if (workDone) {
			return;
		}

		err(rc.str(R.string.IDS_WIDGET_ERROR).replace("%s", "05"), true);
	}

	@Override
	public void ThreadSocketSentence(ThreadSocket socket, String sentence) {
		// Messages arriving after the outcome are dropped.
		if (stopped || workDone) {
			UcLog.l(strIdentity, "ThreadSocketSentence not connected");
			return;
		}

		Map res;

		try {
			res = umst.UCResponseParse(sentence);
			String command = res.Get("CMD");
			UcLog.d(strIdentity, "< Cmd: " + command);

			// Before authorization, only SSL-test replies and LOGGEDIN are acted on; everything
			// else is just logged.
			if (!authorized) {
				if (isSslTestCommand(command, res)) {
					// handled by the SSL test
				} else if (command.equals("LOGGEDIN")) {
					UcLog.d(strIdentity, sentence);
					String loginStatus = res.Get("LOGGEDSTATUS");

					// On success the session takes the mailbox, company and server time from the
					// reply (a time parse failure is ignored), clears the temporary token and asks
					// for groups.
					if (loginStatus.equals("PASSWORDOK")) {
						UcLog.i(strIdentity, "Logged in");

						authorized = true;
						title = res.Get("MBX") + "@" + res.Get("CPY");

						if (cfg.tmpUcTokenNonPersistent != null) {
							cfg.tmpUcTokenNonPersistent = null;
						}

						try {
							Date server_time = StringExt.UCDateToDate(res.Get("SERVERTIME"), false);
							umst.timeServerSet(server_time);
						} catch (Exception ignored) {

						}

						umst.mailboxId = Long.parseLong(res.Get("MBXID"));
						umst.setCpy(res.Get("CPY"));
						umst.setMbx(res.Get("MBX"));
						umst.UCGetGroups();
					} else if (loginStatus.equals("WRONGPASSWORD")) {
						UcLog.l(strIdentity, "Not logged in - wrong password");

						// Saving widgetDisabled makes later runs stop at the widgetDisabled check
						// in handleCommandInt without connecting.
						cfg.widgetDisabled = true;
						cfg.save();

						err(rc.str(R.string.IDS_ERR_WRONGPASSWORD), true);
					} else {
						UcLog.l(strIdentity, "Not logged in");
						// Any other status string becomes the error code itself.
						err(rc.str(R.string.IDS_WIDGET_ERROR).replace("%s", loginStatus), true);
					}
				} else {
					UcLog.l(strIdentity, "ThreadSocketSentence while not authorized: " + sentence);
				}

				return;
			}

			// Splits "<...>" items: '<' starts a new buffer and '>' creates a group from the text
			// gathered so far, so "<a><b>" gives groups "a" and "b". Several GROUPS messages may
			// add to the list before GROUPSFINISHED.
			if (command.equals("GROUPS")) {
				String sLen = res.Get("GROUPS");
				int len = sLen.length();
				String str = null;
				int i;

				for (i = 0; i < len; i++) {
					char c = sLen.charAt(i);

					if (c == '<') {
						str = "";
					} else {
						if (c == '>') {
							UCGroup group = new UCGroup(str);
							groups.add(group);
						}

						str = str + c;
					}
				}

				return;
			}

			if (command.equals("GROUPSFINISHED")) {
				int i;

				// Asks for the contacts of each gathered group sorted by mailbox number, then for
				// the current location; that location reply is what ends the session.
				for (i = 0; i < groups.size(); i++) {
					UCGroup group = groups.get(i);
					umst.UCGetContactsInGroup(group.Id, UCConst.SortBy.MailboxNumber, true, 1, 3000);
				}

				umst.UCGetCurrentLocation();
				groups.clear();
				groups = null;
				return;
			}

			if (!command.equals("CONTACTS")) {
				if (command.equals("LOCATIONCHANGED")) {
					// Only the first location change for the logged-in mailbox counts, and it
					// triggers success() with whatever contacts have arrived by then.
					long contactId = Long.parseLong(res.Get("CONTACTID"));

					if (contactId != umst.mailboxId)
						return;

					if (currentLocation != null)
						return;

					currentLocation = new UCCurrentLocation(res, rc, null);
					UcLog.l(strIdentity, "All data fetched");
					success();
				}

				return;
			}
		} catch (Exception e) {
			UcLog.e(strIdentity, e.toString());

			try {
				threadSocket.ForceDisconnect(null);
			} catch (Exception ignored) {

			}

			err(rc.str(R.string.IDS_WIDGET_ERROR).replace("%s", "03"), true);
			return;
		}

		// Only CONTACTS messages reach this point; each one carries one mailbox, which is
		// filtered, deduplicated by id and added, and parse failures are ignored.
		try {
			UCContactRuntime m = new UCResponse_MBXITEM(res, rc);

			if (cfg.mailboxCanWorkWithWidget(m.MailboxID)) {
				Long mid = Long.valueOf(m.MailboxID);

				if (!mailboxeIds.contains(mid)) {
					mailboxeIds.add(mid);
					mailboxes.add(m);
				}
			}
		} catch (Exception ignored) {

		}

		return;
	}

	/**
	 * Runs at most once per instance because of the stopped flag. It sets workDone, disconnects
	 * the socket, interrupts the worker unless that is the current thread, releases running only
	 * if it points to this instance, and resets instanceUsed before stopSelf().
	 */
	private void doStop() {
		if (stopped)
			return;

		UcLog.l(strIdentity, "doStop");
		stopped = true;
		workDone = true;

		if (threadSocket != null) {
			try {
				threadSocket.ForceDisconnect(null);
			} catch (Exception ignored) {
			}

			threadSocket = null;
		}

		if (thread != null) {
			try {
				if (Thread.currentThread().getId() != thread.getId()) {
					thread.interrupt();
				}
			} catch (Exception ignored) {
			}

			thread = null;
		}

		if (running == this)
			running = null;

		umst = null;
		instanceUsed = false;
		stopSelf();
	}
}
