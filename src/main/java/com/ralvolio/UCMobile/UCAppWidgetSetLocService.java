/*
 * Applies the location chosen for a home-screen widget to the user's account, or only redraws the
 * widgets when started without a widget ID. Each start runs handleCommandInt on a worker thread.
 * If the app already has a logged-in session, it is reused and the change is applied at once.
 * Otherwise the service opens its own ThreadSocket, logs in, and continues in the socket callbacks
 * until LOCATIONSFINISHED and LOCATIONCHANGED lead to handleWidget and then success. The first
 * call to success or err sets workDone, posts the widget and notification update to the main
 * thread, and stops the service.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.SystemClock;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;
import com.ralvolio.UCMobile.sys.VersionVerification;
import com.ralvolio.UCMobile.ucobjects.Map;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.umst.Umst;

import java.util.Date;
import java.util.Vector;

public class UCAppWidgetSetLocService extends UCWidgetService {			
	private final static String strIdentity = "UC.WidgetSetLocSvc";

	/**
	 * Written on the worker thread and read inside Runnables run on the main thread, hence
	 * volatile; 0 means update-only mode.
	 */
	private volatile int widgetId = 0;
	private Vector<UCLocation> locations = null;
	private UCCurrentLocation currentLocation = null;
	/**
	 * Snapshot of Rt.rt.currentLocationAge taken before a synchronous set; a change in the runtime
	 * value shows the server answered.
	 */
	private int currentLocationAge = 0;

	/**
	 * Sends no WDGID extra, so handleCommandInt reads widgetId as 0 and the run only redraws the
	 * widgets.
	 */
	public static void refreshWidgets(Context ctx) {
		Intent i = new Intent("com.ralvolio.UCMobile.ACT_WDG_SETLOC_RUN", null, ctx, UCAppWidgetSetLocService.class);
		ctx.startService(i);
	}
	
	@Override
	public void onStart(final Intent i, int startId) {
		UcLog.i(strIdentity, "onStart()");
		handleCommand(i, startId);
	}
	
	@Override
	public int onStartCommand(final Intent i, int flags, int startId) {
		UcLog.i(strIdentity, "onStartCommand()");
		handleCommand(i, startId);
		// START_NOT_STICKY: if the process is killed, the service is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}
	
	private void handleCommand(final Intent i, int startId) {
		UcLog.init(this, "iLinkPro");
		UcLog.l(strIdentity, "handleCommand, startId = " + Integer.toString(startId));
		// Each start gets its own thread, so socket waits and the polling loop in handleWidget
		// never block the main thread.
		Thread thr = new Thread() {
			@Override
			public void run() {
				UncaughtExHandler.set(UCAppWidgetSetLocService.this);
				handleCommandInt(i);
			}
		};
		thr.start();
	}
	
	/**
	 * Returns the app's session only if the runtime exists, is logged in and initialized, and
	 * holds a UMST; any failed check makes the service connect on its own.
	 */
	private Umst reuseUmst() {
		if (Rt.rt == null)
			return null;

		if (!Rt.rt.loggedIn)
			return null;
			
		if (!Rt.rt.initialized)
			return null;
		
		if (Rt.rt.umst == null)
			return null;

		UcLog.i(strIdentity, "Reusing UMST");
		return Rt.rt.umst;
	}
	
	/**
	 * Linear search by LocationId; returns null if the list was never fetched or has no match.
	 */
	private UCLocation translateLocation(long locationId) {
		if (locations == null)
			return null;
		
		for (int j = 0; j < locations.size(); j++) {
			UCLocation l = locations.get(j);
			
			if (l.LocationId == locationId)
				return l;
		}
		
		return null;
	}
	
	private void handleWidget() {
		// widget update mode: nothing to set
		if (widgetId == 0) {
			success(true);
			return;
		}
		
		UCCurrentLocation l = null;
		// Case chosen by the widget config: locationId 0 clears the location, a positive ID
		// selects a stored location, and a negative ID with availability >= 0 toggles availability
		// only (1 gives available, 0 gives unavailable).
		Cfg.LocationWidget w = cfg.getWidgetLocation(widgetId);

		if (w.locationId == 0) {
			// empty location
			l = new UCCurrentLocation();
		} else if (w.locationId > 0) {
			// specific location id
			UCLocation ucl = translateLocation(w.locationId);
			
			if (ucl == null) {
				err(R.string.IDS_WIDGET_INVALID_LOCATION);
				return;
			}

			// Built from the widget's time option; then ID and default availability are copied
			// from the fetched location.
			l = UCCurrentLocation.createScheduled(w.timeOption, umst);
			
			// merge location params
			l.LocationId = ucl.LocationId;
			l.Available = ucl.AvailableByDefault;
			
			// preserve the current extension for a temporary location
			if (ucl.LocationType == UCLocation.LOCT_TEMPORARY) {
				l.ExtId = currentLocation.ExtId;
				l.Ext = currentLocation.Ext;
				l.ExtType = currentLocation.ExtType;
			}
		} else if (w.availability >= 0) {
			// manually changed availability
			l = new UCCurrentLocation(currentLocation);
			l.prepareManual();
			l.Available = (w.availability > 0);
		}

		// remember current server iteration #
		if (threadSocket == null)
			currentLocationAge = Rt.rt.currentLocationAge;
		
		// overwrite current location
		umst.UCSetLocation(l);
		
		// only if running synchronously
		if (threadSocket == null) {
			umst.UCGetCurrentLocation();
			
			// Waits up to 200 × 100 ms = 20 s for the app's own connection to report a new
			// location. A logout also ends the wait and is reported as success.
			for (int j = 0; j < 200; j++) {
				if (currentLocationAge != Rt.rt.currentLocationAge)
					break;
				
				if (!Rt.rt.loggedIn)
					break;
				
				SystemClock.sleep(100);
			}
			
			if (Rt.rt.loggedIn && (currentLocationAge == Rt.rt.currentLocationAge))
				err(R.string.IDS_WIDGET_LOC_NOT_SET);
			else
				success(false);
		}
	}

	/**
	 * Passes this service as context and null as the second argument to the provider's drawing
	 * routine.
	 */
	private void setupWidgetSetLoc(int widgetId1, Cfg cfg1, boolean started, UCCurrentLocation currentLocation, String history) {
		UCAppWidgetProviderSetLoc.setupWidgetSetLoc(this, null, widgetId1, cfg1, started, currentLocation, history);
	}
	
	private void handleCommandInt(Intent i) {
		UcLog.l(strIdentity, "handleCommandInt");
		
		try {
			String action = (i == null ? null : i.getAction());
			
			UcLog.l(strIdentity, "doStart() Action: " + action);
			
			cfg = UCWidgetService.getCfg(this);
			// A widget-triggered start first draws the widget in its started state, before any
			// network work.
			widgetId = i.getIntExtra("com.ralvolio.UCMobile.WDGID", 0);
			
			if (widgetId != 0) {
				UcLog.l(strIdentity, "doStart() Widget ID: " + Integer.toString(widgetId));
				setupWidgetSetLoc(widgetId, cfg, true, null, null);
			} else {
				UcLog.l(strIdentity, "doStart() Widget update mode");
			}
			
			// rc must be set before any err(int) call, because err(int) resolves message IDs
			// through it.
			rc = getRc(cfg);
			umst = reuseUmst();
	
			if (canAutoconnect() == false) {
				UcLog.l(strIdentity, "Not configured");
				err(R.string.IDS_WIDGET_NOT_CONFIGURED);
				return;
			}
			
			// Set after a WRONGPASSWORD login reply, so later runs stop here without connecting.
			if (cfg.widgetDisabled) {
				UcLog.l(strIdentity, "Widget disabled");
				err(R.string.IDS_ERR_WRONGPASSWORD);
				return;
			}
			
			// With a reused session, locations and current location come from the runtime, and
			// handleWidget runs synchronously because threadSocket is null.
			if (umst != null) {
				locations = Rt.rt.locations;
				currentLocation = Rt.rt.currentLocation;
				handleWidget();
				return;
			}
			
			// From here on the flow is driven by callbacks: ThreadSocketConnected, then the SSL
			// test, then onSslStagePassed, then LOGGEDIN.
			threadSocket = new ThreadSocket(this, null, cfg.umstServer, cfg.umstPort, true);
			UcLog.d(strIdentity, "threadSocket created");
			
			if (cfg.useSso) {
				runSso();
			} else
				connectChangePasswordFinish();
		} catch (Exception ex) {
			UcLog.e(strIdentity, "Ex: " + ex.toString());
			// The code substituted for %s marks where the failure happened: 01 at start, 02 at
			// login, 03 while handling server replies.
			err(rc.str(R.string.IDS_WIDGET_ERROR).replace("%s", "01"));
		}
	}
	
	@Override
	protected void onSslStagePassed() {
		try {
			String webauthDev = "";
			String webauthVer = ((Integer)VersionVerification.apiLevel()).toString();
			String webauthPlt = VersionVerification.platform(true);
			String ver = "";
			String verCode = "";

			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				ver = pi.versionName;
				verCode = String.valueOf(pi.versionCode);
			} catch (Exception ex) {}  
			
			// Produces a client ID of the form AndroidWidgetSetLoc/<API level>/<platform>. If the
			// package lookup fails, the version sent is just "/".
			webauthDev+= "AndroidWidgetSetLoc/" + webauthVer + "/" + webauthPlt;
			umst.UCLogin(webauthDev, ver + "/" + verCode, cfg.ownPhone);
		} catch (Exception ex) {
			err(rc.str(R.string.IDS_WIDGET_ERROR).replace("%s", "02"));
		}
	}

	@Override
	public void ThreadSocketConnected(ThreadSocket s) {
		UcLog.i(strIdentity, "ThreadSocketConnected");
		doSslTest();
	}
	
	
	@Override
	public void ThreadSocketDisconnected(ThreadSocket s, int reasonId, String strReason) {
		if (strReason == null)
			strReason = "/null/";
		
		UcLog.l(strIdentity, "ThreadSocketDisconnected, reason " + Integer.toString(reasonId) + ": " + strReason);
		
		// shutdownWidgetService disconnects on purpose after work is done, so that disconnect is
		// not reported as an error.
		if (workDone)
			return;

		err(R.string.IDS_DISCONNECTED_NETWORK_ERROR);
	}
	
	@Override	
	public void ThreadSocketSentence(ThreadSocket s, String strSentence) {
		if (stopped || workDone) {
			UcLog.l(strIdentity, "ThreadSocketSentence not connected");
			return;
		}
		try {
			Map mParams = umst.UCResponseParse(strSentence);
			String sCmd = mParams.Get("CMD");
			UcLog.d(strIdentity, "< Cmd: " + sCmd);
	
			// Before login, only SSL-test replies and LOGGEDIN are acted on; everything else is
			// logged and dropped.
			if (!authorized) {
				if (isSslTestCommand(sCmd, mParams))
				{
					// do nothing
				}					
				else if (sCmd.equals("LOGGEDIN")) {
					UcLog.d(strIdentity, strSentence);
					String loggedStatus = mParams.Get("LOGGEDSTATUS");
					
					if (loggedStatus.equals("PASSWORDOK")) {
						UcLog.i(strIdentity, "Logged in");
						authorized = true;

						try {
							String sms = mParams.Get("SERVERTIME");
							Date serverTime = StringExt.UCDateToDate(sms, false);
							umst.timeServerSet(serverTime);
						} catch (Exception ex) {}
						
						umst.mailboxId = Long.parseLong(mParams.Get("MBXID"));
						umst.setCpy(mParams.Get("CPY"));
						umst.setMbx(mParams.Get("MBX"));
						// The full location list is requested only when a widget needs a target to
						// resolve; update mode needs only the current location.
						umst.UCGetCurrentLocation();
						
						if (widgetId != 0)
							umst.UCGetAllLocations();
					} else if (loggedStatus.equals("WRONGPASSWORD")) {
						UcLog.l(strIdentity, "Not logged in - wrong password");
						cfg.widgetDisabled = true;
						cfg.save();
						err(R.string.IDS_ERR_WRONGPASSWORD);
					} else {
						UcLog.l(strIdentity, "Not logged in");
						err(rc.str(R.string.IDS_WIDGET_ERROR).replace("%s", loggedStatus));
					}
				} else
					UcLog.l(strIdentity, "ThreadSocketSentence while not authorized: " + strSentence);
	
				return;
			}
	
			try {
				if (sCmd.equals("LOCATIONSSTARTED")) {
					locations = new Vector<UCLocation>();
				} else if (sCmd.equals("LOCATION")) {
					UCLocation l = new UCLocation(mParams);
					l.LocationName = UCLocation.TranslateLocation(l.LocationType, l.LocationName, rc);
					locations.add(l);
				} else if (sCmd.equals("LOCATIONSFINISHED")) {
					UcLog.l(strIdentity, "Locations fetched");
					handleWidget();
				} else if (sCmd.equals("LOCATIONCHANGED")) {
					// filter location changes for other contacts
					long lChangedId = Long.parseLong(mParams.Get("CONTACTID"));
					
					// Location changes of other contacts share this stream; only the own mailbox
					// counts.
					if (lChangedId != umst.mailboxId)
						return;
					
					// The first LOCATIONCHANGED is the current state. The second comes from the
					// fetch triggered by SETCURRENTLOCATIONOK and confirms the change.
					if (currentLocation == null) {
						currentLocation = new UCCurrentLocation(mParams, rc, null);
						UcLog.l(strIdentity, "Current location fetched");
						
						if (widgetId == 0)
							handleWidget();
					} else {
						currentLocation = new UCCurrentLocation(mParams, rc, null);
						UcLog.l(strIdentity, "Updated location fetched");		
						success(true);
					}
				} else if (sCmd.equals("SETCURRENTLOCATIONOK")) {
					// Re-fetches the location so the second LOCATIONCHANGED can confirm the new
					// state.
					umst.UCGetCurrentLocation();
				} else if (sCmd.equals("SETCURRENTLOCATIONFAILED")) {
					err(R.string.IDS_WIDGET_LOC_NOT_SET);
				}
			} catch (Exception ex) {
				UcLog.e(strIdentity, ex.toString());
				// On any parsing or handling failure the socket is dropped before reporting, so no
				// further replies are processed.
				try { threadSocket.ForceDisconnect(null); } catch (Exception ignore) {}
				err(rc.str(R.string.IDS_WIDGET_ERROR).replace("%s", "03"));
				return;
			}
		} catch (Exception ex) {
			UcLog.e(strIdentity, ex.toString());
			try { threadSocket.ForceDisconnect(null); } catch (Exception ignore) {}
			err(rc.str(R.string.IDS_WIDGET_ERROR).replace("%s", "03"));
			return;
		}
	}		

	private void runUi(Runnable r) {
		// Posts to the main looper, since widget and notification updates run there, not on the
		// worker or socket thread.
		Handler h = new Handler(getMainLooper());
		h.post(r);
	}
	
	private void success(final boolean updateWidget) {
		// The first outcome wins; later success or err calls from callbacks are ignored.
		if (workDone)
			return;
		workDone = true;
				
		runUi(new Runnable() {
			public void run() {
				UncaughtExHandler.set(UCAppWidgetSetLocService.this);
				UcLog.d(strIdentity, "Reporting success, widget ID: " + Integer.toString(widgetId));			
				
				if (widgetId != 0) {
					UCAppWidgetProvider.ntfUser(rc.str(R.string.IDS_WIDGET_LOC_SET),
						R.drawable.uccm_64, true, UCAppWidgetSetLocService.this);
				}
				
				// Redraws all widgets (ID 0) with the fetched current location; the synchronous
				// path passes false and skips this.
				if (updateWidget)
					setupWidgetSetLoc(0, cfg, false, currentLocation, null);
				
				shutdownWidgetService();
			}
		});
	}

	private void err(final String s) {
		if (workDone)
			return;
		workDone = true;
		
		runUi(new Runnable() {
			public void run() {
				UncaughtExHandler.set(UCAppWidgetSetLocService.this);
				UcLog.d(strIdentity, "Reporting error: " + s);

				if (widgetId != 0) {				
					UCAppWidgetProvider.ntfUser(s, R.drawable.nw_delete32,
						false, UCAppWidgetSetLocService.this);
				}
				
				// Always redraws the widget that started the run back in its idle state, even
				// after a failure.
				setupWidgetSetLoc(widgetId, cfg, false, currentLocation, null);
				shutdownWidgetService();
			}
		});
	}
	
	private void shutdownWidgetService() {
		// Set again here so that the disconnect caused below is ignored by
		// ThreadSocketDisconnected.
		workDone = true;

		// A reused session has no threadSocket, so the app's own connection stays open.
		if (threadSocket != null)
			try { threadSocket.ForceDisconnect("Work done"); } catch (Exception ignore) {}
		
		stopSelf();
	}
	
	private void err(int id) {
		err(rc.str(id));
	}
}
