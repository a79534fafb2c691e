/*
 * Long-lived service that owns one server session, all the data of that session and the stack of
 * screens that ActivityMain shows. ThreadSocket callbacks drive the session through connect, the
 * SSL test, and then login or a password change. Once logged in, every sentence is parsed and
 * routed by dispatch to handlers that fill the group, mailbox, location and phone collections and
 * broadcast Message objects to the stacked screens. Changes to the stack happen under the uiStack
 * lock, and showing or removing screens is posted to the main thread. A shared Timer runs GPS
 * polling and call timers.
 */
package com.ralvolio.UCMobile;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.briveza.os.DroidTweaks;
import com.ralvolio.UCMobile.chats.Conversation;
import com.ralvolio.UCMobile.chats.ConversationFactory;
import com.ralvolio.UCMobile.chats.ConversationMessageLantalkIncoming;
import com.ralvolio.UCMobile.chats.ConversationMessageLantalkSendError;
import com.ralvolio.UCMobile.chats.ConversationUiFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageBackPressed;
import com.ralvolio.UCMobile.messages.MessageBannerCheck;
import com.ralvolio.UCMobile.messages.MessageCallAdded;
import com.ralvolio.UCMobile.messages.MessageCallRemoved;
import com.ralvolio.UCMobile.messages.MessageCallUpdate;
import com.ralvolio.UCMobile.messages.MessageContextMenu;
import com.ralvolio.UCMobile.messages.MessageContextMenuItem;
import com.ralvolio.UCMobile.messages.MessageConversationUpdated;
import com.ralvolio.UCMobile.messages.MessageDepartmentsFinished;
import com.ralvolio.UCMobile.messages.MessageExternalAction;
import com.ralvolio.UCMobile.messages.MessageGeoGroup;
import com.ralvolio.UCMobile.messages.MessageGeoMailbox;
import com.ralvolio.UCMobile.messages.MessageGpsMatch;
import com.ralvolio.UCMobile.messages.MessageGpsNewFix;
import com.ralvolio.UCMobile.messages.MessageGroupContactsPumped;
import com.ralvolio.UCMobile.messages.MessageGroupCreation;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxAdded;
import com.ralvolio.UCMobile.messages.MessageGroupMailboxRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRemoved;
import com.ralvolio.UCMobile.messages.MessageGroupRenamed;
import com.ralvolio.UCMobile.messages.MessageLocationChanged;
import com.ralvolio.UCMobile.messages.MessageLocationPhones;
import com.ralvolio.UCMobile.messages.MessageMailboxChanged;
import com.ralvolio.UCMobile.messages.MessageMbxListFinished;
import com.ralvolio.UCMobile.messages.MessageMbxListItem;
import com.ralvolio.UCMobile.messages.MessageMbxListStarted;
import com.ralvolio.UCMobile.messages.MessageMessageCountersChanged;
import com.ralvolio.UCMobile.messages.MessageMwiChanged;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.messages.MessageOptionMenuItem;
import com.ralvolio.UCMobile.messages.MessageScreenHidden;
import com.ralvolio.UCMobile.messages.MessageScreenShown;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxCount;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxFinished;
import com.ralvolio.UCMobile.messages.MessageSearchMailboxItem;
import com.ralvolio.UCMobile.messages.MessageSmartCall;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.screens.ScrNwSmartCall;
import com.ralvolio.UCMobile.smartcalls.SmartCalls;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.sys.SysUtils;
import com.ralvolio.UCMobile.sys.VersionVerification;
import com.ralvolio.UCMobile.ucobjects.Map;
import com.ralvolio.UCMobile.ucobjects.UCCallHistory;
import com.ralvolio.UCMobile.ucobjects.UCConst;
import com.ralvolio.UCMobile.ucobjects.UCContactRuntime;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCDepartment;
import com.ralvolio.UCMobile.ucobjects.UCGroup;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocationNotification;
import com.ralvolio.UCMobile.ucobjects.UCLocationPhone;
import com.ralvolio.UCMobile.ucobjects.UCLoginStatusChange;
import com.ralvolio.UCMobile.ucobjects.UCNotification;
import com.ralvolio.UCMobile.ucobjects.UCPhoneBase;
import com.ralvolio.UCMobile.ucobjects.UCResponse_LISTCALLITEM;
import com.ralvolio.UCMobile.ucobjects.UCResponse_MBXITEM;
import com.ralvolio.UCMobile.ui.UniListItem;
import com.ralvolio.UCMobile.ui.UserpicBuilder;
import com.ralvolio.UCMobile.umst.PhoneFormatter;
import com.ralvolio.UCMobile.umst.Umst;

/**
 * The app's service and runtime: owns the session to the server, the data the screens show and the
 * stack of screens the activity renders.
 */
public class Rt extends UCWidgetService implements UcLog.PreparePeportCallback
{
	/**
	 * Log tag for this class's own log lines.
	 */
	private static final String strIdentity = "UC.Rt";

	/**
	 * The running instance; null while the service is not running.
	 */
	public static volatile Rt rt = null;

	/**
	 * onBind hands this binder out, so a bound activity in the same process gets the running
	 * service object directly.
	 */
	public class LocalBinder extends Binder
	{
		public Rt getService()
		{
			return Rt.this;
		}
	}

	/**
	 * Receives the output of search. It is called more than once per search, with done true only
	 * on the last call, and token and tag come back as they were given.
	 */
	public interface ISearcher
	{
		void rtOnSearchResults(boolean done, SearchResults results, Object token, Object tag);
	}

	/**
	 * The three lists a search fills: a typed number offered as a phone, matching mailboxes, and
	 * mailboxes found only through the search database.
	 */
	public static class SearchResults
	{
		public Vector<UCPhoneBase> phones = new Vector<UCPhoneBase>();
		public Vector<UCContactRuntime> mailboxes = new Vector<UCContactRuntime>();
		public Vector<Object> contacts = new Vector<Object>();
	}

	/**
	 * With all, search also offers a typed number as a phone and reads the search database. With
	 * mailboxes, the local part looks only at known mailboxes.
	 */
	public enum SearchFlags { all, mailboxes }

	/**
	 * The handset's own telephony: direct calls and answering the server's callback.
	 */
	public class Tel
	{
		/**
		 * True when the device declares telephony; a device without it answers false.
		 */
		public boolean canPlaceAndReceiveCalls()
		{
			return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		}

		public void placeCall(String number)
		{
			// The number is URI-encoded so that characters such as # survive inside the tel: URI.
			Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A failed start, for example a missing CALL_PHONE grant or no handling activity, is
			// only logged, and no call is placed.
			try
			{
				startActivity(i);
			}
			catch (Exception e)
			{
				UcLog.e(strIdentity, "placeCall() " + e.toString());
			}
		}

		/**
		 * Answering the server's callback needs the handset's own call control, which the app does
		 * not hold.
		 */
		public boolean canAutoAnswer()
		{
			return false;
		}
	}

	// ---- intents
	public static final String ACT_RESTART = "com.ralvolio.UCMobile.ACT_RESTART";
	/**
	 * A boot-time start sends this action. It works like ACT_RESTART and also sets startOnBoot.
	 */
	public static final String ACT_START_ON_BOOT = "com.ralvolio.UCMobile.ACT_START_ON_BOOT";
	/**
	 * onStartCommand reads these extras into externalActionParamString, externalActionParamLong
	 * and externalActionParamInt. A missing extra reads as null or 0.
	 */
	public static final String EXTRA_PHONENO = "com.ralvolio.UCMobile.PHONENO";
	public static final String EXTRA_MBXID = "com.ralvolio.UCMobile.MBXID";
	public static final String EXTRA_WDGID = "com.ralvolio.UCMobile.WDGID";

	// ---- state
	public volatile boolean loggedIn = false;
	/**
	 * Set once the first own-location answer after login has arrived and the main menu has been
	 * pushed. connectInt and a disconnect clear it again.
	 */
	public volatile boolean initialized = false;
	public boolean startOnBoot = false;
	/**
	 * Set when a session that had logged in drops without being asked to. A fresh login, a failed
	 * login, a requested disconnect and onDestroy clear it.
	 */
	public volatile boolean reconnectionPossible = false;
	public volatile boolean reconnectionRequested = false;
	public String title = "";
	public String sessionId = "";
	public boolean allowLantalk = false;
	public boolean svcWeLink = false;
	public boolean protoMobileExtensionsSetup = false;
	public boolean spatialTracking = false;
	public boolean hours24 = true;
	public boolean mwi = false;
	/**
	 * The NEWVOICE count of the last MWI answer; a later count above it triggers a notification.
	 */
	public int newVoice = 0;
	public CallMan callman = null;
	public Tel tel = new Tel();
	/**
	 * One timer thread shared by GPS polling and call timers. onDestroy cancels it, and after that
	 * Timer.schedule throws IllegalStateException.
	 */
	public Timer timerShared = null;
	public PositioningServices positioningServices = null;
	/**
	 * When not null, the next added call finishes this banner.
	 */
	public ActivityBanner callbackBanner = null;
	public Vector<Conversation> conversations = new Vector<Conversation>();
	public UCCurrentLocation currentLocation = null;
	/**
	 * Incremented each time the own location is replaced, so readers can tell a new
	 * currentLocation from one they read before.
	 */
	public volatile int currentLocationAge = 0;
	public Vector<UCLocation> locations = new Vector<UCLocation>();
	public Vector<UCLocationPhone> phones = new Vector<UCLocationPhone>();
	/**
	 * The phones of the current location. It is null until the first LOCATIONPHONESFINISHED after
	 * login, and null again after a disconnect.
	 */
	public Vector<UCLocationPhone> phonesLocation = null;
	public Vector<UCGroup> groups = new Vector<UCGroup>();
	public Vector<UCContactRuntime> mailboxes = new Vector<UCContactRuntime>();
	/**
	 * The members of each group, keyed by the UCGroup object and holding the same objects as
	 * mailboxes. CONTACTSFINISHED fills a group's list in one step, and CONTACTADDED and
	 * CONTACTREMOVED then keep it current.
	 */
	public Hashtable<UCGroup, Vector<UCContactRuntime>> mailboxesInGroups = new Hashtable<UCGroup, Vector<UCContactRuntime>>();
	/**
	 * Mailboxes waiting for a CONTACTADDED answer. The answer takes the entry out and passes it
	 * through mailboxKnown.
	 */
	public Vector<UCContactRuntime> mailboxesToAdd = new Vector<UCContactRuntime>();
	public Vector<Dialer.DialDest> delayedDial = new Vector<Dialer.DialDest>();
	/**
	 * The action of the last start intent other than restart or boot, kept with its three
	 * parameters for the screen that takes MessageExternalAction.
	 */
	public String externalAction = null;
	public String externalActionParamString = null;
	public int externalActionParamInt = 0;
	public long externalActionParamLong = 0;
	public String ownPhoneNumberFormatted = "";
	/**
	 * The last fix reported to the server. A fix with the same time stamp counts as a repeat and
	 * is skipped.
	 */
	public Location locLastAccured = null;
	public long locLastAccuredTime = 0;
	/**
	 * The departments of the last GETDEPARTMENTS answer, complete when MessageDepartmentsFinished
	 * is sent.
	 */
	public Vector<UCDepartment> departments = new Vector<UCDepartment>();

	private Handler handler = null;
	/**
	 * The activity that currently shows the stack. While it is null, screens stay on the stack but
	 * nothing is drawn.
	 */
	private volatile ActivityMain currentActivity = null;
	private final Vector<UCScreen> uiStack = new Vector<UCScreen>();
	/**
	 * The screen uiShowTop showed last, compared with the new top so that the hidden and shown
	 * messages go out only on a change. Only the runnable posted by uiShowTop reads and writes it.
	 */
	private UCScreen uiShown = null;
	/**
	 * Dialogs that currentActivityReset dismisses together with their activity.
	 */
	private final Vector<Dialog> uiDialogs = new Vector<Dialog>();
	private NtfEngine ntfEngine = null;
	private Timeline timeline = null;
	/**
	 * A one-shot flag: the next connectInt consumes it whether or not a banner is shown.
	 */
	private boolean bannerCheckRequested = false;
	/**
	 * The server's pre-login banner, as its last login told it.
	 */
	private String bannerUri = "";
	/**
	 * Not null while a password change is pending; onSslStagePassed then sends the change instead
	 * of logging in.
	 */
	private String passwordChangeOld = null;
	private String passwordChangeNew = null;
	private SearchCache searchCache = null;
	private SearchDb searchDb = null;
	private volatile UmPictureLoader pictureLoader = null;
	private SmartCalls smartCalls = null;
	private boolean voip = false;
	/**
	 * Members collected per group id between the CONTACTS items and that group's CONTACTSFINISHED.
	 */
	private final Hashtable<Long, Vector<UCContactRuntime>> contactsPending = new Hashtable<Long, Vector<UCContactRuntime>>();
	/**
	 * These pending lists fill between a STARTED answer and a FINISHED answer. FINISHED moves each
	 * one into its public field and starts a new empty list, so the public fields only ever
	 * receive complete lists.
	 */
	private Vector<UCDepartment> departmentsPending = new Vector<UCDepartment>();
	private Vector<UCLocation> locationsPending = new Vector<UCLocation>();
	private Vector<UCLocationPhone> phonesPending = new Vector<UCLocationPhone>();
	private Vector<UCLocationPhone> phonesLocationPending = new Vector<UCLocationPhone>();
	/**
	 * Positions gathered per group id until GROUPPOSITIONSFINISHED sends them as one message.
	 */
	private final Hashtable<Long, MessageGeoGroup> geoGroupsPending = new Hashtable<Long, MessageGeoGroup>();
	/**
	 * Holds at most one pending timer per call.
	 */
	private final Hashtable<CallMan.Call, TimerTask> callTimers = new Hashtable<CallMan.Call, TimerTask>();
	private TimerTask gpsTask = null;
	/**
	 * The location definition the last fix matched. A message and a location change are sent only
	 * when this value changes.
	 */
	private volatile Cfg.LocationDefinition gpsMatch = null;
	/**
	 * The last 500 GPS log lines. gpsLogStamp grows with every line, so a viewer can poll cheaply
	 * to see whether anything changed.
	 */
	private final ArrayList<String> gpsLogLines = new ArrayList<String>();
	private volatile long gpsLogStamp = 0;

	// ============================================================================================
	// service life cycle

	@Override
	public void onCreate()
	{
		super.onCreate();
		UcLog.init(this, "iLinkPro");
		UcLog.i(strIdentity, "onCreate()");

		// Handler on the main looper. Every UI change below is posted through it, whichever thread
		// the socket callback came on.
		handler = new Handler(Looper.getMainLooper());

		// The configuration is loaded before anything that reads it, since the language, the GPS
		// poll period and the start chain all take values from cfg.
		cfg = new Cfg(this);
		cfg.load();
		rc = UCMobileRC.instance;
		rc.langCurrent = cfg.langCurrent;
		// Follows the device's 12/24-hour setting as it stands when the service starts.
		hours24 = android.text.format.DateFormat.is24HourFormat(this);

		timerShared = new Timer("UC.Rt.timer");
		ntfEngine = new NtfEngine(this);
		callman = new CallMan();
		callman.subscription().subscribe(callmanSubscriber);
		// The poll period is configured in minutes and multiplied by 60000 to get milliseconds,
		// for example 5 min becomes 300000 ms.
		positioningServices = new PositioningServices(this, this, false, cfg.gpsPollPeriod * 60000L);
		timeline = new Timeline(this);
		searchCache = new SearchCache(this);
		smartCalls = new SmartCalls(this);

		// Published only after every part above is built, so code that reads Rt.rt finds a usable
		// instance.
		rt = this;

		// Runs last because it may connect or push screens, which needs every part built above.
		uiStartChain();
	}

	@Override
	public void onDestroy()
	{
		UcLog.i(strIdentity, "onDestroy()");
		reconnectionPossible = false;
		disconnectionRequested = true;
		// The socket closes on another thread. threadSocket is cleared first, so its disconnect
		// callback counts as a cancel and only resets session data, without pushing any screen.
		socketDrop();
		// After cancel, the shared timer accepts no new tasks.
		timerShared.cancel();
		positioningServices.disable();
		searchCache.shutdown();
		if (pictureLoader != null) pictureLoader.stop();
		ntfEngine.appIconRemove();
		// Cleared here, so static callers no longer find this instance.
		rt = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder, and every one of them leads to this same service.
		return new LocalBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, as the system sends when it restarts a sticky service, is logged and
		// otherwise ignored.
		String action = (intent != null) ? intent.getAction() : null;
		UcLog.i(strIdentity, "onStartCommand() " + action);
		// START_STICKY asks the system to restart the service after it has been killed.
		if (action == null) return START_STICKY;

		if (action.equals(ACT_RESTART) || action.equals(ACT_START_ON_BOOT))
		{
			startOnBoot = action.equals(ACT_START_ON_BOOT);
			// The session starts again by itself when the stored credentials allow it.
			if (!loggedIn && threadSocket == null && cfg.installationId.length() > 0 && canAutoconnect())
			{
				connect();
			}
			return START_STICKY;
		}

		// Any other action is stored with its three extras; missing extras read as null, 0 and 0.
		externalAction = action;
		externalActionParamString = intent.getStringExtra(EXTRA_PHONENO);
		externalActionParamLong = intent.getLongExtra(EXTRA_MBXID, 0);
		externalActionParamInt = intent.getIntExtra(EXTRA_WDGID, 0);

		// The actions open the UI, where the root screen takes them over.
		Intent ui = new Intent(this, ActivityMain.class);
		// NEW_TASK is required to start an activity from a service context.
		ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(ui);

		// Without an activity the message waits until currentActivitySet runs
		// checkExternalActions.
		if (currentActivity != null) checkExternalActions();
		return START_STICKY;
	}

	/**
	 * Starts the service first, so it outlives the binding activity.
	 */
	public static void serviceBind(Context ctx, ServiceConnection conn)
	{
		ctx.startService(new Intent(ctx, Rt.class));
		ctx.bindService(new Intent(ctx, Rt.class), conn, Context.BIND_AUTO_CREATE);
	}

	public static void serviceStart(Context ctx, String action)
	{
		serviceStart(ctx, action, null);
	}

	public static void serviceStart(Context ctx, String action, Bundle extras)
	{
		Intent i = new Intent(ctx, Rt.class);
		i.setAction(action);
		if (extras != null) i.putExtras(extras);
		ctx.startService(i);
	}

	public static boolean checkConnectivity(Context ctx, String logId)
	{
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
		boolean connected = (ni != null) && ni.isConnected();
		UcLog.i(logId, "checkConnectivity() " + connected);
		return connected;
	}

	public void checkExternalActions()
	{
		// Sends only while logged in. externalAction is not cleared here, so every call made while
		// it stays set sends MessageExternalAction again.
		if (externalAction != null && loggedIn)
		{
			uiStackSendMessage(new MessageExternalAction());
		}
	}

	// ============================================================================================
	// activity

	public ActivityMain currentActivityGet()
	{
		return currentActivity;
	}

	public void currentActivitySet(ActivityMain a)
	{
		currentActivity = a;
		// force draws the unchanged top into the new activity. The external-action check is posted
		// after it on the same handler, so it runs once that screen is shown.
		uiShowTop(true);
		// An action that came while no activity was there is taken over now.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				checkExternalActions();
			}
		});
	}

	public void currentActivityReset(ActivityMain a)
	{
		// This identity check stops an older activity that resets after a newer one was set from
		// clearing the newer one.
		if (currentActivity != a) return;
		currentActivity = null;
		// Open dialogs belong to the window of the activity that is leaving, so they are dismissed
		// with it; errors from dialogs already gone are ignored.
		synchronized (uiDialogs)
		{
			for (Dialog d : uiDialogs)
			{
				try
				{
					d.dismiss();
				}
				catch (Exception e)
				{
				}
			}
			uiDialogs.clear();
		}
	}

	public void showBusy(final boolean show, ActivityMain activityOrNull)
	{
		// Falls back to the current activity; when there is no activity at all, nothing happens.
		final ActivityMain a = (activityOrNull != null) ? activityOrNull : currentActivity;
		if (a == null) return;
		runUi(new Runnable()
		{
			@Override
			public void run()
			{
				a.showBusy(show);
			}
		});
	}

	public float getDensity()
	{
		return getResources().getDisplayMetrics().density;
	}

	public String appName()
	{
		return getString(R.string.app_name);
	}

	public String appVersion()
	{
		return DroidTweaks.appVersionAndBuild(this);
	}

	private void runUi(Runnable r)
	{
		// Runs the work inline on the main thread and posts it otherwise, so callers on either
		// thread get it done on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else handler.post(r);
	}

	// ============================================================================================
	// language

	private static final int[] langImages = {
		R.drawable.rt_lang_0, R.drawable.rt_lang_1, R.drawable.rt_lang_2, R.drawable.rt_lang_3,
		R.drawable.rt_lang_4, R.drawable.rt_lang_5, R.drawable.rt_lang_6, R.drawable.rt_lang_7,
		R.drawable.rt_lang_8, R.drawable.rt_lang_9, R.drawable.rt_lang_10 };

	/**
	 * Choosing a language ends the first run: the installation id is made then.
	 */
	public void setLang(int langIndex)
	{
		// Both the stored configuration and the string resources switch, so later rc.str calls use
		// the new language.
		cfg.langCurrent = langIndex;
		rc.langCurrent = langIndex;
		// The id is generated only when none exists yet. uiStartChain treats an empty id as a
		// first run, so after this save the language screen no longer appears at start.
		if (cfg.installationId.length() == 0)
		{
			cfg.installationId = DroidTweaks.genInstallationId(this, 16);
		}
		cfg.save();
	}

	public int langGetResId(int langIndex)
	{
		// An index out of range falls back to the first image instead of throwing.
		if (langIndex < 0 || langIndex >= langImages.length) return langImages[0];
		return langImages[langIndex];
	}

	// ============================================================================================
	// UI stack

	/**
	 * Shows the top screen in the current activity. With force the view is set again even when
	 * the top did not change (a new activity).
	 */
	private void uiShowTop(final boolean force)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The top is read when the runnable runs, so several calls posted in a row all end
				// up showing the final top.
				UCScreen top = uiStackPeek();
				UCScreen prev = uiShown;
				boolean changed = (top != prev);
				// A previous screen that is still on the stack is only covered: it gets the hidden
				// message and drops its view unless it keeps it. A screen already taken off the
				// stack was handled by uiRemoved.
				if (changed && prev != null && uiStack.contains(prev))
				{
					prev.onMessage(MessageScreenHidden.message.reset());
					if (!prev.persistentView()) prev.releaseView();
				}
				ActivityMain a = currentActivity;
				// Without an activity nothing is drawn, yet uiShown still moves to the new top, so
				// the next currentActivitySet has to force the redraw.
				if (top != null && a != null && (changed || force))
				{
					try
					{
						UCScreen.IView iv = top.getView(a);
						// A screen laid out from XML sets the activity's content itself.
						if (iv instanceof UCScreen.IViewXml) ((UCScreen.IViewXml)iv).setView(a);
						else a.setContentViewBound(top, iv.asView(), top.boundButton());
						a.setTitle(top.title());
						// The options menu is rebuilt for the new top screen.
						a.invalidateOptionsMenu();
					}
					catch (Exception e)
					{
						UcLog.ex(e);
					}
				}
				uiShown = top;
				if (top != null && (changed || force))
				{
					// onShow and the shown message go out even when no activity is there to draw
					// the screen.
					top.onShow();
					top.onMessage(MessageScreenShown.message.reset());
				}
			}
		});
	}

	/**
	 * A screen leaving the stack is told so on the UI thread, before the new top is shown.
	 */
	private void uiRemoved(final UCScreen s)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The order is the pop message, then onRemove, then releasing the view. All of it
				// runs on the main thread, posted before the uiShowTop that every caller issues
				// next.
				s.onMessage(MessageUiStackPop.message.reset());
				s.onRemove();
				s.releaseView();
			}
		});
	}

	public void uiStackInitPush(UCScreen s)
	{
		// Back at the start screen, a session that never logged in is given up.
		if (s instanceof ScrStart && !loggedIn) socketDrop();
		// The whole stack is replaced under the lock. The old screens are told outside the lock,
		// where the work is only posted.
		Vector<UCScreen> removed;
		synchronized (uiStack)
		{
			removed = new Vector<UCScreen>(uiStack);
			uiStack.clear();
			uiStack.add(s);
		}
		for (UCScreen r : removed)
		{
			// s may already have been on the stack; in that case it stays and is not told that it
			// was removed.
			if (r != s) uiRemoved(r);
		}
		uiShowTop(false);
	}

	public void uiStackPush(UCScreen s)
	{
		uiStackPush(s, true);
	}

	/**
	 * A screen already on the stack is moved to the top; forward tells a newly opened screen
	 * from one brought back.
	 */
	public void uiStackPush(UCScreen s, boolean forward)
	{
		// Removing first keeps each screen on the stack at most once, so pushing a screen that is
		// already stacked moves it to the top. Screens above its old place stay where they are.
		synchronized (uiStack)
		{
			uiStack.remove(s);
			uiStack.add(s);
		}
		uiShowTop(false);
	}

	public void uiStackPop(UCScreen s)
	{
		boolean removed;
		synchronized (uiStack)
		{
			removed = uiStack.remove(s);
		}
		// A screen that is no longer on the stack gets no second set of removal callbacks.
		if (!removed) return;
		uiRemoved(s);
		uiShowTop(false);
	}

	@SuppressWarnings("unchecked")
	private <T extends UCScreen> boolean uiMatch(UCScreen s, Class<T> cls, UCScreen.ISearchMatch<T> match)
	{
		// A null match accepts every screen of the class, and isInstance guards the cast.
		if (!cls.isInstance(s)) return false;
		return (match == null) || match.ucScreenMatch((T)s);
	}

	public <T extends UCScreen> void uiStackPop(Class<T> cls, UCScreen.ISearchMatch<T> match)
	{
		Vector<UCScreen> removed = new Vector<UCScreen>();
		synchronized (uiStack)
		{
			// Walks from the top down, removing by index. Each removal only shifts elements above
			// i, so the indexes still to visit stay valid.
			for (int i = uiStack.size() - 1; i >= 0; i--)
			{
				if (uiMatch(uiStack.get(i), cls, match)) removed.add(uiStack.remove(i));
			}
		}
		if (removed.size() == 0) return;
		for (UCScreen r : removed) uiRemoved(r);
		uiShowTop(false);
	}

	@SuppressWarnings("unchecked")
	public <T extends UCScreen> T uiStackPullSingle(Class<T> cls, UCScreen.ISearchMatch<T> match)
	{
		// Takes the topmost match off the stack without calling uiRemoved or redrawing; the
		// removed screen is neither told nor is the shown screen updated here.
		synchronized (uiStack)
		{
			for (int i = uiStack.size() - 1; i >= 0; i--)
			{
				if (uiMatch(uiStack.get(i), cls, match)) return (T)uiStack.remove(i);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends UCScreen> T uiStackFallTo(Class<T> cls, UCScreen.ISearchMatch<T> match)
	{
		// Finds the topmost match and pops everything above it so that it becomes the top. When
		// nothing matches, it returns null and changes nothing.
		UCScreen found = null;
		synchronized (uiStack)
		{
			for (int i = uiStack.size() - 1; i >= 0 && found == null; i--)
			{
				if (uiMatch(uiStack.get(i), cls, match)) found = uiStack.get(i);
			}
		}
		if (found == null) return null;
		uiStackFallTo(found);
		return (T)found;
	}

	public boolean uiStackFallTo(UCScreen s)
	{
		Vector<UCScreen> removed = new Vector<UCScreen>();
		synchronized (uiStack)
		{
			// For example, falling to B on the stack [A,B,C,D] removes D and then C, tells each of
			// them, and shows B. An s that is not stacked returns false.
			int ix = uiStack.indexOf(s);
			if (ix < 0) return false;
			while (uiStack.size() > ix + 1) removed.add(uiStack.remove(uiStack.size() - 1));
		}
		for (UCScreen r : removed) uiRemoved(r);
		uiShowTop(false);
		return true;
	}

	public UCScreen uiStackPeek()
	{
		synchronized (uiStack)
		{
			return uiStack.size() > 0 ? uiStack.lastElement() : null;
		}
	}

	public int uiStackSize()
	{
		return uiStack.size();
	}

	public int uiStackIndexOf(UCScreen s)
	{
		return uiStack.indexOf(s);
	}

	public List<UCScreen> uiStackEnum(String boundButton)
	{
		// Returns the screens bound to the given button, topmost first; a null button gives an
		// empty list.
		ArrayList<UCScreen> ret = new ArrayList<UCScreen>();
		synchronized (uiStack)
		{
			for (int i = uiStack.size() - 1; i >= 0; i--)
			{
				UCScreen s = uiStack.get(i);
				if (boundButton != null && boundButton.equals(s.boundButton())) ret.add(s);
			}
		}
		return ret;
	}

	public UCScreen uiStackSwitchingToScreen(ActivityMain a, int index)
	{
		synchronized (uiStack)
		{
			// index counts from the bottom, where 0 is the root; an index out of range gives null.
			if (index < 0 || index >= uiStack.size()) return null;
			return uiStack.get(index);
		}
	}

	/**
	 * Delivered to every stacked screen, top first; look-ups must reach screens below the top.
	 */
	public void uiStackSendMessage(Message m)
	{
		Vector<UCScreen> copy;
		synchronized (uiStack)
		{
			// The stack is copied under the lock so that screens may push or pop while handling
			// the message. An exception from one screen is logged and does not stop delivery to
			// the rest.
			copy = new Vector<UCScreen>(uiStack);
		}
		for (int i = copy.size() - 1; i >= 0; i--)
		{
			try
			{
				copy.get(i).onMessage(m);
			}
			catch (Exception e)
			{
				UcLog.ex(e);
			}
		}
	}

	public boolean uiStackBackPressed()
	{
		UCScreen top = uiStackPeek();
		if (top == null) return false;
		MessageBackPressed m = new MessageBackPressed();
		top.onMessage(m);
		// The top screen may set ignore to keep the back press for itself. Otherwise the root
		// screen is never popped, and false leaves the back press to the activity.
		if (m.ignore) return true;
		if (uiStackSize() <= 1) return false;
		uiStackPop(top);
		return true;
	}

	/**
	 * Screens marked autoremove go once the activity has closed; a pause that does not stop the
	 * activity keeps them.
	 */
	public void uiStackCheckAutoremove()
	{
		// Checked 2 s later, so an activity that is recreated right away has been set again first.
		// The loop stops above index 0, so the root is never removed.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentActivity != null) return;
				Vector<UCScreen> removed = new Vector<UCScreen>();
				synchronized (uiStack)
				{
					for (int i = uiStack.size() - 1; i > 0; i--)
					{
						if (uiStack.get(i).autoremove) removed.add(uiStack.remove(i));
					}
				}
				if (removed.size() == 0) return;
				for (UCScreen r : removed) uiRemoved(r);
				uiShowTop(false);
			}
		}, 2000);
	}

	public void uiStackOptionMenu(Menu menu)
	{
		UCScreen top = uiStackPeek();
		if (top != null) top.onMessage(new MessageOptionMenu(menu));
	}

	public boolean uiStackOptionMenuCanShow()
	{
		UCScreen top = uiStackPeek();
		if (top == null) return false;
		MessageOptionMenu.MessageOptionMenuShow m = new MessageOptionMenu.MessageOptionMenuShow();
		top.onMessage(m);
		// The menu shows unless the top screen sets hideMenu.
		return !m.hideMenu;
	}

	public boolean uiStackOptionMenuItem(MenuItem item)
	{
		UCScreen top = uiStackPeek();
		if (top == null) return false;
		MessageOptionMenuItem m = new MessageOptionMenuItem(item);
		top.onMessage(m);
		return m.consumed;
	}

	public void uiStackContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
	{
		UCScreen top = uiStackPeek();
		if (top != null) top.onMessage(new MessageContextMenu(menu, v, info));
	}

	public boolean uiStackContextMenuItem(MenuItem item)
	{
		UCScreen top = uiStackPeek();
		if (top == null) return false;
		MessageContextMenuItem m = new MessageContextMenuItem(item);
		top.onMessage(m);
		return m.consumed;
	}

	public void uiDialogRegister(Dialog d)
	{
		// Registered dialogs are dismissed by currentActivityReset.
		uiDialogs.add(d);
	}

	public void uiDialogUnregister(Dialog d)
	{
		uiDialogs.remove(d);
	}

	// ============================================================================================
	// start chain and session

	/**
	 * First run asks for the language; then the start screen, or connecting straight away when
	 * the stored credentials allow it.
	 */
	private void uiStartChain()
	{
		if (cfg.installationId.length() == 0)
		{
			uiStackInitPush(new ScrLanguage(this));
		}
		else if (canAutoconnect())
		{
			// connect pushes the progress screen itself, so no start screen is pushed first.
			connect();
		}
		else
		{
			uiStackInitPush(new ScrStart(this));
		}
	}

	public void requestBannerCheck(boolean b)
	{
		// Only arms the banner check; connectInt consumes it.
		bannerCheckRequested = b;
	}

	public void connect()
	{
		UcLog.i(strIdentity, "connect()");
		// Clearing these makes onSslStagePassed log in instead of sending a password change.
		passwordChangeOld = null;
		passwordChangeNew = null;
		connectInt();
	}

	/**
	 * The session that asked for the new password is still open and takes it at once; otherwise
	 * a new one sends it before logging in.
	 */
	public void connectChangePassword(String oldPassword, String newPassword, String userNameReported)
	{
		UcLog.i(strIdentity, "connectChangePassword() " + userNameReported);
		passwordChangeOld = oldPassword;
		passwordChangeNew = newPassword;
		Umst u = umst;
		if (threadSocket != null && u != null && !loggedIn)
		{
			// The progress screen replaces the password screen. The SETPASSWORDOK or
			// SETPASSWORDFAILED answer then logs in or shows the error.
			uiStackInitPush(new ScrProgress(this));
			u.UCChangePassword(oldPassword, newPassword, true);
			return;
		}
		connectInt();
	}

	/**
	 * Closes the session's socket off the calling thread, as closing waits for the socket thread.
	 */
	private void socketDrop()
	{
		// Clearing the field first makes the later disconnect callback see a cancelled socket, so
		// it pushes no error screen.
		final ThreadSocket ts = threadSocket;
		threadSocket = null;
		if (ts == null) return;
		new Thread()
		{
			@Override
			public void run()
			{
				ts.ForceDisconnect(null);
			}
		}.start();
	}

	private void connectInt()
	{
		// Any earlier session is dropped first. Its late callbacks are then ignored, because
		// threadSocket already points to the new socket by the time they arrive.
		socketDrop();
		disconnectionRequested = false;
		reconnectionRequested = false;
		loggedIn = false;
		initialized = false;

		// The socket exists from here on, so the progress screen can cancel it; it starts in
		// connectStart.
		threadSocket = new ThreadSocket(this, this, cfg.umstServer, cfg.umstPort, SysUtils.debuggable(this));
		// The login announces UTF-8, so the session speaks it from the start.
		threadSocket.sendAsUtf8 = true;
		uiStackInitPush(new ScrProgress(this));

		// The banner is shown by the progress screen, which then calls afterBannerCheck.
		if (bannerCheckRequested && currentActivity != null && bannerUri.length() > 0)
		{
			bannerCheckRequested = false;
			final String url = bannerUri;
			// Sent through the main-thread handler. The progress screen is already on the stack by
			// then, since the push above adds it at once.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					uiStackSendMessage(new MessageBannerCheck(url));
				}
			});
			return;
		}
		// Cleared on both paths, so one request applies to one connect only.
		bannerCheckRequested = false;
		connectStart();
	}

	public void afterBannerCheck(boolean canContinue)
	{
		// Refusing the banner pushes the start screen, and that push drops the prepared socket
		// because the session is not logged in.
		if (canContinue) connectStart();
		else uiStackInitPush(new ScrStart(this));
	}

	private void connectStart()
	{
		// A socket cancelled in the meantime, for example while the banner was showing, stops
		// here.
		if (threadSocket == null) return;
		resetBeforeConnect();
		if (cfg.useSso) runSso();
		else connectChangePasswordFinish();
	}

	public void disconnect()
	{
		UcLog.i(strIdentity, "disconnect()");
		disconnectionRequested = true;
		reconnectionPossible = false;
		cfg.loggedIn = false;
		cfg.save();
		final ThreadSocket ts = threadSocket;
		// Unlike socketDrop, this keeps threadSocket set, so the disconnect callback is not
		// treated as a cancel. Seeing disconnectionRequested, the callback clears the
		// conversations and shows the start screen.
		if (ts != null)
		{
			// The socket's end brings the start screen back.
			new Thread()
			{
				@Override
				public void run()
				{
					ts.ForceDisconnect(null);
				}
			}.start();
		}
		else
		{
			uiStackInitPush(new ScrStart(this));
		}
	}

	@Override
	protected void onSslStagePassed()
	{
		// After the SSL test, a pending change is sent first with the old and the new password;
		// SETPASSWORDOK then logs in.
		if (passwordChangeNew != null)
		{
			umst.UCChangePassword(passwordChangeOld, passwordChangeNew, true);
			return;
		}
		login();
	}

	private void login()
	{
		// The client text joins "Android", the API level and the platform text with '/', and the
		// version joins the app version and build the same way.
		String client = "Android/" + VersionVerification.apiLevel() + "/" + VersionVerification.platform(true);
		umst.UCLogin(client, DroidTweaks.appVersion(this) + "/" + DroidTweaks.appBuild(this), cfg.ownPhone);
	}

	/**
	 * Only a logged-in session says goodbye; a cancelled or failed one just closes.
	 */
	@Override
	public String ThreadSocketBeforeDisconnect(ThreadSocket sender)
	{
		Umst u = umst;
		// The returned command is sent before the socket closes, and null sends nothing. A socket
		// that is no longer the current one also sends nothing.
		return (u != null && sender == threadSocket && loggedIn) ? u.LogoutCmd() : null;
	}

	@Override
	public void ThreadSocketConnected(ThreadSocket sender)
	{
		UcLog.i(strIdentity, "ThreadSocketConnected");
		// Events from a socket that has been replaced are ignored.
		if (sender != threadSocket) return;
		doSslTest();
	}

	@Override
	public void ThreadSocketDisconnected(ThreadSocket sender, int disconnectReason, String text)
	{
		UcLog.i(strIdentity, "ThreadSocketDisconnected " + disconnectReason + ": " + text);
		// A socket that was replaced or cancelled no longer speaks for the session.
		if (sender != threadSocket && threadSocket != null) return;
		boolean wasLoggedIn = loggedIn;
		// threadSocket is null here only when it was cleared before this callback, as socketDrop
		// does. An SSO error is still reported as a failure even then.
		boolean cancelled = (threadSocket == null) && (disconnectReason != ThreadSocket.DISCONNECT_REASON_SSO_ERROR);
		threadSocket = null;
		loggedIn = false;
		initialized = false;
		// Session data is reset on every path that gets this far, whether cancelled or not.
		sessionReset();
		resetAfterDisconnect();
		umst = null;
		if (cancelled) return;

		if (disconnectionRequested)
		{
			disconnectionRequested = false;
			conversations.clear();
			uiStackInitPush(new ScrStart(this));
			return;
		}
		// Only a session that had logged in can be offered a reconnect; a connect that failed
		// before login cannot.
		if (wasLoggedIn) reconnectionPossible = true;
		// An empty text falls back to the generic "connection interrupted" message.
		if (text == null || text.length() == 0) text = rc.str(R.string.IDS_ERR_CONNINTERRUPTED);
		uiStackInitPush(new ScrStartErrBanner(this, rc.str(R.string.IDS_DISCONNECTED_NETWORK_ERROR), text));
	}

	@Override
	public void ThreadSocketSentence(ThreadSocket sender, String sentence)
	{
		if (sender != threadSocket) return;
		Umst u = umst;
		if (u == null) return;
		// Sentences that cannot be parsed are dropped.
		Map res = u.UCResponseParse(sentence);
		if (res == null) return;
		String command = res.TryGet("CMD", "");
		// If a handler throws, for example on a non-numeric id passed to Long.parseLong, only that
		// sentence is lost and the session goes on.
		try
		{
			// Before login, only SSL-test answers, the login answer and the password-change
			// answers are handled; everything else is ignored.
			if (!loggedIn)
			{
				if (isSslTestCommand(command, res)) return;
				if (command.equals("LOGGEDIN")) onLoggedIn(res, sentence);
				else if (command.equals("SETPASSWORDOK")) onPasswordChanged(true, res);
				else if (command.equals("SETPASSWORDFAILED")) onPasswordChanged(false, res);
				return;
			}
			dispatch(command, res, sentence);
		}
		catch (Exception e)
		{
			UcLog.e(strIdentity, "ThreadSocketSentence() " + command + ": " + e.toString());
		}
	}

	private void onPasswordChanged(boolean ok, Map res)
	{
		if (ok)
		{
			// The new password is stored before logging in with it on the same session.
			cfg.userPassword = passwordChangeNew;
			cfg.save();
			passwordChangeOld = null;
			passwordChangeNew = null;
			login();
		}
		else
		{
			passwordChangeOld = null;
			passwordChangeNew = null;
			// Shows the server's REASON when there is one, and the password notes text otherwise.
			loginFailed(res.TryGet("REASON", rc.str(R.string.IDS_PASSWORD_CHANGE_NOTES)));
		}
	}

	private void loginFailed(String text)
	{
		reconnectionPossible = false;
		disconnectionRequested = false;
		// Dropping the socket makes its end count as a cancel, so the error banner below is the
		// only screen shown.
		socketDrop();
		umst = null;
		uiStackInitPush(new ScrStartErrBanner(this, rc.str(R.string.IDS_STA_LOGGEDOUT), text));
	}

	private void onLoggedIn(Map res, String sentence)
	{
		String status = res.TryGet("LOGGEDSTATUS", "");
		if (status.equals("WRONGPASSWORD"))
		{
			loginFailed(rc.str(R.string.IDS_ERR_WRONGPASSWORD));
			return;
		}
		// The session stays open, not logged in, until the new password is given.
		if (status.equals("CHANGEPASSWORD"))
		{
			uiStackInitPush(new ScrStartPasswordChange(this, res.TryGet("USERNAME", "")));
			return;
		}
		if (!status.equals("PASSWORDOK"))
		{
			// Any other status is shown by putting it in place of %s in the error text; a status X
			// reads as that text with X where %s was.
			loginFailed(rc.str(R.string.IDS_WIDGET_ERROR).replace("%s", status));
			return;
		}

		UcLog.i(strIdentity, "Logged in");
		try
		{
			// A missing or invalid server time is ignored, and login goes on without it.
			umst.timeServerSet(StringExt.UCDateToDate(res.Get("SERVERTIME"), false));
		}
		catch (Exception e)
		{
		}
		// A non-numeric MBXID throws here. ThreadSocketSentence then logs it, and loggedIn stays
		// false.
		umst.mailboxId = Long.parseLong(res.Get("MBXID"));
		umst.setCpy(res.Get("CPY"));
		umst.setMbx(res.Get("MBX"));
		umst.setName(res.TryGet("FNAME", ""), res.TryGet("LNAME", ""), null);
		// Screens built before the own record (MBXINFO) arrives find the own mailbox already.
		UCContactRuntime own = new UCContactRuntime();
		own.MailboxID = umst.mailboxId;
		own.Mailbox = res.Get("MBX");
		own.FirstName = res.TryGet("FNAME", "");
		own.LastName = res.TryGet("LNAME", "");
		own.LoggedIn = true;
		mailboxKnown(own);
		// These flags default to allowed when absent; only a literal "0" turns them off.
		umst.changeStatusAllowed = !"0".equals(res.TryGet("CHANGESTATUSALLOWED", "1"));
		title = res.Get("MBX") + "@" + res.Get("CPY");
		sessionId = res.TryGet("SESSIONID", "");
		allowLantalk = !"0".equals(res.TryGet("ALLOWLANTALK", "1"));
		// VOIP works the other way round: it is off unless the value is exactly "1".
		voip = "1".equals(res.TryGet("VOIP", "0"));
		ThreadSocket ts = threadSocket;
		// The server may switch the session away from UTF-8; a missing UTF8 field keeps UTF-8 on.
		if (ts != null) ts.sendAsUtf8 = !"0".equals(res.TryGet("UTF8", "1"));
		bannerUri = res.TryGet("BANNERURI", "");
		protoMobileExtensionsSetup = "1".equals(res.TryGet("SETPROTO", "0"));
		// Smart calls identify this session by its session id, used both as the session and as the
		// origin.
		smartCalls.VoIPXSessionId = sessionId;
		smartCalls.VoIPXOrigin = sessionId;
		smartCalls.VoIPXDestMyMailbox = res.Get("MBXID");
		String pictures = res.TryGet("PICTUREURI", "");
		if (pictures.length() > 0)
		{
			// A picture loader is made only when the login names a picture URI. Its renderer is
			// set later on the main thread, while the loader itself is published at once.
			final UmPictureLoader l = UmPictureLoader.create(this, "userpics", "userpics", pictures, 48, getDensity());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					l.setRenderer(UserpicBuilder.create(Rt.this));
				}
			});
			pictureLoader = l;
		}
		// OEM keeps the stored value when the login leaves it out.
		cfg.oem = res.TryGet("OEM", cfg.oem);
		cfg.tmpUcTokenNonPersistent = null;
		cfg.loggedIn = true;
		// A good login in the app turns a widget switched off by a wrong password on again.
		cfg.widgetDisabled = false;
		cfg.save();
		cfg.checkResetConnectionSpecific(title);

		// From here on, ThreadSocketSentence routes sentences through dispatch.
		loggedIn = true;
		reconnectionPossible = false;

		// The call manager gets the login sentence as well.
		callman.handle("LOGGEDIN", sentence);
		searchCache.login(false);
		if (protoMobileExtensionsSetup) umst.UCRequestSend(cfg.protoMobileExtensions.umstGetCmd(), false);
		if (cfg.gps)
		{
			// Positioning starts on the UI thread, where the location updates are delivered.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					enableGpsAsync(currentActivity, new PositioningServices.AsyncOpResult()
					{
						@Override
						public void onPositioningServicesOpResult(boolean bOk)
						{
						}
					});
				}
			});
		}

		// The own mailbox, the groups with their members, then the locations and phones.
		umst.UCGetMailbox(umst.getMbx());
		umst.UCGetGroups();
		reformatOwnPhoneNumber();
		// This counts as one of Rt's own call-list requests, so its answers feed only the
		// timeline.
		callListLatest();
	}

	/**
	 * Drops the session's data after a disconnect.
	 */
	private void sessionReset()
	{
		// Runs on every disconnect, cancelled or not, and on each of them it also resets the own
		// call-list counter to 0.
		callman.reset();
		callListOwn = 0;
		searchCache.logout();
		if (pictureLoader != null) pictureLoader.stop();
		pictureLoader = null;
		if (gpsTask != null) gpsTask.cancel();
		gpsTask = null;
		spatialTracking = false;
		groups.clear();
		mailboxesInGroups.clear();
		mailboxes.clear();
		mailboxesToAdd.clear();
		contactsPending.clear();
		// New vectors are assigned rather than clearing the old ones, so a list handed out earlier
		// keeps its contents.
		locations = new Vector<UCLocation>();
		phones = new Vector<UCLocationPhone>();
		phonesLocation = null;
		currentLocation = null;
		mwi = false;
		newVoice = 0;
		// A service already destroyed has removed its icon for good.
		if (rt == this) updateAppIcon(false);
	}

	/**
	 * Routes every sentence of a logged-in session to the class that handles it.
	 */
	private void dispatch(String command, Map res, String sentence)
	{
		// Order matters here. MAILBOXPOSITION and GROUPPOSITION are tested before the GROUP and
		// CONTACT prefixes, and GROUPS and CONTACTS before those prefixes too; otherwise the
		// broader prefix tests would take them.
		if (command.equals("GROUPS")) onGroups(res);
		else if (command.equals("GROUPSFINISHED")) onGroupsFinished();
		else if (command.equals("CONTACTS")) onContact(res);
		else if (command.equals("CONTACTSFINISHED")) onContactsFinished(res);
		else if (command.equals("MAILBOXPOSITION") || command.startsWith("GROUPPOSITION")) onLocationEvent(command, res, sentence);
		else if (command.startsWith("GROUP") || command.startsWith("CONTACT")) onGroupEvent(command, res);
		else if (command.startsWith("MBX") || command.startsWith("DEPARTMENT") || command.equals("LOGINSTATUSCHANGED")
			|| command.equals("PHONESTATUS") || command.equals("ALARM")) onMailboxEvent(command, res);
		else if (command.startsWith("LOCATION") || command.startsWith("SETCURRENTLOCATION") || command.startsWith("PHONE")) onLocationEvent(command, res, sentence);
		else if (command.equals("LANMSG") || command.equals("LANMSGTOGROUP") || command.equals("LANBROADCAST")
			|| command.equals("LANMSGFAILED")) onChatEvent(command, res);
		else if (command.startsWith("CALLLIST") || command.equals("MWI") || command.equals("SERVICES")
			|| command.equals("FORMATTEDNUMBER")) onCallEvent(command, res);
		else if (command.equals("SYSMSG")) onSysMsg(res);
		else callman.handle(command, sentence);
		// CALLENDED goes to the call manager above and also fetches the latest calls for the
		// timeline.
		if (command.equals("CALLENDED")) callListLatest();
	}

	// ============================================================================================
	// settings, about, logs

	public void onPrepareReportResults(Uri uri, String error)
	{
		// A null uri means the report could not be made, and error tells why.
		if (uri == null)
		{
			ntf().showToast(false, error, null);
			return;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("application/zip");
		send.putExtra(Intent.EXTRA_STREAM, uri);
		send.putExtra(Intent.EXTRA_SUBJECT, appName() + " " + appVersion());
		// Grants the chosen app read access to the content uri of the zip.
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(send, rc.str(R.string.STR_SEND_LOGS));
		// NEW_TASK is needed because the chooser is started from the service.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(chooser);
	}

	// ============================================================================================
	// images

	public static Drawable image(Context ctx, int drawableId)
	{
		return ctx.getResources().getDrawable(drawableId);
	}

	/**
	 * Draws the overlay over the bottom right quarter of the main image; 0 gives the main image
	 * alone.
	 */
	public static Bitmap bitmapMegred(Context ctx, int mainDrawableId, int overlayDrawableId)
	{
		Drawable main = image(ctx, mainDrawableId);
		// The bitmap takes the main drawable's intrinsic size. A drawable without one reports -1,
		// and createBitmap then throws IllegalArgumentException.
		int w = main.getIntrinsicWidth();
		int h = main.getIntrinsicHeight();
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		main.setBounds(0, 0, w, h);
		main.draw(canvas);
		if (overlayDrawableId != 0)
		{
			Drawable over = image(ctx, overlayDrawableId);
			// For example, a 48x48 main image gets the overlay in the square from 24 to 48 on both
			// axes.
			over.setBounds(w / 2, h / 2, w, h);
			over.draw(canvas);
		}
		return bmp;
	}

	private static final int[] locationTypeImages = {
		R.drawable.rt_loc_0, R.drawable.rt_loc_1, R.drawable.rt_loc_2, R.drawable.rt_loc_3,
		R.drawable.rt_loc_4, R.drawable.rt_loc_5, R.drawable.rt_loc_6, R.drawable.rt_loc_7,
		R.drawable.rt_loc_8, R.drawable.rt_loc_9, R.drawable.rt_loc_10 };

	public static int imageIdForLocationType(int locationType)
	{
		// Types outside the table get the unknown image.
		if (locationType < 0 || locationType >= locationTypeImages.length) return R.drawable.unknown_50;
		return locationTypeImages[locationType];
	}

	public static int imageIdForLocationType(int locationType, boolean b)
	{
		return imageIdForLocationType(locationType);
	}

	public static int imageIdForLocationTypeOffline(int locationType, boolean b)
	{
		return R.drawable.rt_loc_offline;
	}

	public static int imageIdForLocationType32(int locationType)
	{
		return imageIdForLocationType(locationType);
	}

	public static int newImageIdForLocationType(int locationType)
	{
		// Three types have their own images; every other type falls back to the table.
		if (locationType == UCLocation.LOCT_INOFFICE) return R.drawable.nw_locations_office32;
		if (locationType == UCLocation.LOCT_MOBILE) return R.drawable.nw_locations_mobile32;
		if (locationType == UCLocation.LOCT_HOME) return R.drawable.nw_home32;
		return imageIdForLocationType(locationType);
	}

	public int imageIdForCurrentLocation()
	{
		UCCurrentLocation clc = currentLocation;
		if (clc == null) return R.drawable.unknown_50;
		return imageIdForLocationType(clc.LocationType);
	}

	public int imageIdForMailbox(UCContactRuntime mbx, boolean b)
	{
		if (mbx == null) return 0;
		// A logged-in mailbox shows its location type. A mailbox that is not logged in shows one
		// offline image whatever its type.
		return mbx.LoggedIn ? imageIdForLocationType(mbx.LocationType) : imageIdForLocationTypeOffline(mbx.LocationType, b);
	}

	public static int imageIdForAvailability(boolean available)
	{
		return available ? R.drawable.trafficlight_green_50 : R.drawable.trafficlight_red_50;
	}

	public static int imageIdForAvailability32(boolean available)
	{
		return imageIdForAvailability(available);
	}

	public static int imageIdForPhoneStatus32(int phoneStatus)
	{
		// Off-hook and busy each have their own image; any other status shows the first phone
		// image.
		if (phoneStatus == UCConst.PHONESTA_OFFHOOK) return R.drawable.rt_phone_2;
		if (phoneStatus == UCConst.PHONESTA_BUSY) return R.drawable.rt_phone_3;
		return R.drawable.rt_phone_1;
	}

	public static int imageIdForOnlineStatus32(boolean loggedIn)
	{
		return loggedIn ? R.drawable.bullet_ball_glass_green : R.drawable.bullet_ball_glass_red;
	}

	public static int imageIdForExtensionType(int extType)
	{
		switch (extType)
		{
			case UCConst.EXTTYPE_INTERNAL: return R.drawable.extension_internal_50;
			case UCConst.EXTTYPE_EXTERNAL: return R.drawable.mobilephone1_50;
			case UCConst.EXTTYPE_LOCATIONID: return R.drawable.compass_50;
			case UCConst.EXTTYPE_MAILBOX: return R.drawable.user1_50;
			case UCConst.EXTTYPE_MAILBOXID: return R.drawable.user1_50;
			case UCConst.EXTTYPE_VOICEMAIL: return R.drawable.message_50;
			default: return R.drawable.unknown_50;
		}
	}

	public static int imageIdForScheduleFollow()
	{
		return R.drawable.calendar31;
	}

	public static int imageIdForCall(UCCallHistory call)
	{
		// A missed call takes the missed image before direction is considered.
		if (call.IsMissed()) return R.drawable.nw_calls_missed;
		return call.Incoming ? R.drawable.nw_calls_incoming : R.drawable.nw_calls_outgoing;
	}

	// ============================================================================================
	// dates

	public static String formatDate(UCMobileRC rc, Date d)
	{
		// Uses the default locale and time zone with the short date and time styles.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(d);
	}

	/**
	 * Time, date or both of the calendar's moment.
	 */
	public static String formatDate(UCMobileRC rc, Calendar c, boolean withTime, boolean withDate)
	{
		DateFormat f;
		// With neither flag set, the date is still formatted.
		if (withTime && withDate) f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		else if (withTime) f = DateFormat.getTimeInstance(DateFormat.SHORT);
		else f = DateFormat.getDateInstance(DateFormat.SHORT);
		return f.format(c.getTime());
	}

	public static String formatSimpleDate(UCMobileRC rc, Date d, boolean withDate)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// Always gives the date only: with withTime false, the callee takes its date branch
		// whatever withDate is.
		return formatSimpleDate(rc, c, false, withDate);
	}

	/**
	 * As formatDate, with the date written out (e.g. "Dec 18, 2026").
	 */
	public static String formatSimpleDate(UCMobileRC rc, Calendar c, boolean withTime, boolean withDate)
	{
		DateFormat f;
		// The MEDIUM date style writes the month out, as in the example above.
		if (withTime && withDate) f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		else if (withTime) f = DateFormat.getTimeInstance(DateFormat.SHORT);
		else f = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return f.format(c.getTime());
	}

	public static boolean today(Calendar c)
	{
		Calendar now = Calendar.getInstance();
		// True for the same calendar year and day of year as now, in the default time zone.
		return now.get(Calendar.YEAR) == c.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
	}

	// ============================================================================================
	// people, groups, search

	/**
	 * One object per mailbox id: data that arrives again updates the known object, so screens
	 * that compare mailboxes by reference keep working.
	 */
	private UCContactRuntime mailboxKnown(UCContactRuntime c)
	{
		// Matches on MailboxID under the mailboxes lock and calls Apply when the mailbox is
		// already known.
		synchronized (mailboxes)
		{
			for (UCContactRuntime m : mailboxes)
			{
				if (m.MailboxID == c.MailboxID)
				{
					c.Apply(m);
					return m;
				}
			}
			mailboxes.add(c);
		}
		// Only a first sighting reaches the search cache; an update of a known mailbox returns
		// above without it.
		if (searchCache != null) searchCache.updateSearchCacheWithMailbox(c.MailboxID, c.getFullName() + " " + c.Mailbox);
		return c;
	}

	public UCContactRuntime getMailboxById(long mailboxId)
	{
		synchronized (mailboxes)
		{
			for (UCContactRuntime m : mailboxes)
			{
				if (m.MailboxID == mailboxId) return m;
			}
		}
		return null;
	}

	public UCContactRuntime getMailboxByNumber(String mailboxNo)
	{
		if (mailboxNo == null) return null;
		synchronized (mailboxes)
		{
			for (UCContactRuntime m : mailboxes)
			{
				// Numbers compare exactly and are case-sensitive.
				if (mailboxNo.equals(m.Mailbox)) return m;
			}
		}
		return null;
	}

	public UCGroup getGroupById(long groupId)
	{
		synchronized (groups)
		{
			for (UCGroup g : groups)
			{
				if (g.Id == groupId) return g;
			}
		}
		return null;
	}

	/**
	 * The next free group number.
	 */
	public long acquireGroupNumber()
	{
		// Gives the highest number plus one, not the first gap: numbers 1, 2 and 5 give 6, and no
		// groups give 1.
		long n = 0;
		synchronized (groups)
		{
			for (UCGroup g : groups)
			{
				if (g.getNumber() > n) n = g.getNumber();
			}
		}
		return n + 1;
	}

	private void groupAdd(UCGroup g)
	{
		// The group named "###" holds the pinned mailboxes.
		g.Pinned = "###".equals(g.Name);
		// The pinned group goes to the front; every other group goes to the end in arrival order.
		groups.add(g.Pinned ? 0 : groups.size(), g);
	}

	private void onGroups(Map res)
	{
		// Each group's text lies between '<' and '>'. For example "<a><b>" yields groups a and b,
		// a '>' with no '<' before it is skipped, and text outside brackets is ignored.
		String s = res.TryGet("GROUPS", "");
		int start = -1;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '<') start = i + 1;
			else if (c == '>' && start >= 0)
			{
				groupAdd(new UCGroup(s.substring(start, i)));
				start = -1;
			}
		}
	}

	private void onGroupsFinished()
	{
		// Sends one member request per known group, iterating a copy of the list. CONTACTSFINISHED
		// then stores each group's members.
		Vector<UCGroup> copy = new Vector<UCGroup>(groups);
		for (UCGroup g : copy)
		{
			umst.UCGetContactsInGroup(g.Id, UCConst.SortBy.MailboxNumber, true, 1, 3000);
		}
		// The own location comes last: its answer marks the session's data as complete.
		umst.UCGetAllLocations();
		umst.UCGetAllPhones();
		umst.UCGetServices();
		umst.UCGetCurrentLocation();
	}

	private void onContact(Map res)
	{
		// Every member goes through mailboxKnown, so a mailbox that belongs to several groups is
		// one object.
		UCContactRuntime c = mailboxKnown(new UCResponse_MBXITEM(res, rc));
		long groupId = Long.parseLong(res.Get("GROUPID"));
		Vector<UCContactRuntime> members = contactsPending.get(groupId);
		if (members == null)
		{
			members = new Vector<UCContactRuntime>();
			contactsPending.put(groupId, members);
		}
		// A member already in the group's list is not added again.
		if (!members.contains(c)) members.add(c);
	}

	private void onContactsFinished(Map res)
	{
		long groupId = Long.parseLong(res.Get("GROUPID"));
		// A group with no CONTACTS items gets an empty list. A finished answer for an unknown
		// group still sends the message but stores nothing.
		Vector<UCContactRuntime> members = contactsPending.remove(groupId);
		if (members == null) members = new Vector<UCContactRuntime>();
		UCGroup g = getGroupById(groupId);
		if (g != null) mailboxesInGroups.put(g, members);
		uiStackSendMessage(new MessageGroupContactsPumped(groupId));
	}

	/**
	 * Creates and stores an empty list on first use, so later additions are kept.
	 */
	private Vector<UCContactRuntime> groupMembers(UCGroup g)
	{
		Vector<UCContactRuntime> members = mailboxesInGroups.get(g);
		if (members == null)
		{
			members = new Vector<UCContactRuntime>();
			mailboxesInGroups.put(g, members);
		}
		return members;
	}

	private void onGroupEvent(String command, Map res)
	{
		// GROUPID defaults to 0 when absent, and 0 matches only a group whose id is 0.
		long groupId = Long.parseLong(res.TryGet("GROUPID", "0"));
		UCGroup g = getGroupById(groupId);
		if (command.equals("GROUPADDED"))
		{
			if (g == null)
			{
				// Builds the group from a ';'-joined text of id, number, name and notification
				// flag, with the flag defaulting to 1.
				g = new UCGroup(groupId + ";" + res.Get("GROUPNUMBER") + ";" + res.Get("GROUPNAME") + ";" + res.TryGet("NOTIFICATION", "1"));
				groupAdd(g);
				mailboxesInGroups.put(g, new Vector<UCContactRuntime>());
			}
			// The message is sent for groups that were already known as well.
			uiStackSendMessage(new MessageGroupCreation(g));
		}
		else if (command.equals("GROUPFAILED"))
		{
			UcLog.w(strIdentity, "Group operation failed: " + res.TryGet("OP", ""));
			// Only a failed ADDGROUP is reported, as a creation message with a null group.
			if ("ADDGROUP".equals(res.TryGet("OP", ""))) uiStackSendMessage(new MessageGroupCreation(null));
		}
		else if (g == null)
		{
			// Events for a group that is not known are dropped.
			return;
		}
		else if (command.equals("GROUPRENAMED"))
		{
			g.Name = res.Get("GROUPNAME");
			uiStackSendMessage(new MessageGroupRenamed(groupId, g.Name, g));
		}
		else if (command.equals("GROUPREMOVED"))
		{
			groups.remove(g);
			mailboxesInGroups.remove(g);
			uiStackSendMessage(new MessageGroupRemoved(groupId));
		}
		else if (command.equals("GROUPNOTIFUPDATED"))
		{
			g.Notification = !"0".equals(res.TryGet("NOTIFICATION", "1"));
		}
		else if (command.equals("CONTACTADDED"))
		{
			long contactId = Long.parseLong(res.Get("CONTACTID"));
			UCContactRuntime c = null;
			synchronized (mailboxesToAdd)
			{
				for (UCContactRuntime m : mailboxesToAdd)
				{
					if (m.MailboxID == contactId) c = m;
				}
				if (c != null) mailboxesToAdd.remove(c);
			}
			// Three sources are tried in order: the pending entry, then full data in the answer
			// (USERS present), then an already known mailbox.
			if (c != null) c = mailboxKnown(c);
			else if (res.TryGet("USERS", "").length() > 0) c = mailboxKnown(new UCResponse_MBXITEM(res, rc));
			else c = getMailboxById(contactId);
			// A contact that is unknown and comes without data is not added.
			if (c == null) return;
			Vector<UCContactRuntime> members = groupMembers(g);
			if (!members.contains(c)) members.add(c);
			uiStackSendMessage(new MessageGroupMailboxAdded(g, c));
		}
		else if (command.equals("CONTACTREMOVED"))
		{
			long contactId = Long.parseLong(res.Get("CONTACTID"));
			Vector<UCContactRuntime> members = groupMembers(g);
			UCContactRuntime c = null;
			synchronized (members)
			{
				for (UCContactRuntime m : members)
				{
					if (m.MailboxID == contactId) c = m;
				}
				if (c != null) members.remove(c);
			}
			// A contact missing from the member list is still reported when the mailbox is known.
			if (c == null) c = getMailboxById(contactId);
			if (c != null) uiStackSendMessage(new MessageGroupMailboxRemoved(g, c));
		}
	}

	private void onMailboxEvent(String command, Map res)
	{
		if (command.equals("MBXINFO"))
		{
			// Completes the pending get-mailbox request with the known object.
			umst.UCGetMailboxDone(mailboxKnown(new UCResponse_MBXITEM(res, rc)));
		}
		else if (command.equals("MBXNOTFOUND"))
		{
			umst.UCGetMailboxDone(null);
		}
		else if (command.equals("MBXSEARCHSTARTED"))
		{
			// While a search handler is waiting, as search sets one up, items go to that handler
			// instead of the screens.
			if (!umst.UCSearchMailboxHasHandler()) uiStackSendMessage(new MessageSearchMailboxCount(Long.parseLong(res.Get("TOTALSIZE"))));
		}
		else if (command.equals("MBXSEARCHITEM"))
		{
			UCContactRuntime c = mailboxKnown(new UCResponse_MBXITEM(res, rc));
			if (umst.UCSearchMailboxHasHandler()) umst.UCSearchMailboxAdd(c);
			else uiStackSendMessage(new MessageSearchMailboxItem(c));
		}
		else if (command.equals("MBXSEARCHFINISHED"))
		{
			if (!umst.UCSearchMailboxHasHandler()) uiStackSendMessage(new MessageSearchMailboxFinished());
			// The search is marked done whether or not a handler was waiting.
			umst.UCSearchMailboxDone();
		}
		else if (command.equals("MBXLISTSTARTED"))
		{
			MessageMbxListStarted m = new MessageMbxListStarted();
			// Missing fields default to 0.
			m.company = Integer.parseInt(res.TryGet("CPY", "0"));
			m.depId = Long.parseLong(res.TryGet("DEPARTID", "0"));
			m.totalSiz = Integer.parseInt(res.TryGet("TOTALSIZE", "0"));
			m.chunkSiz = Integer.parseInt(res.TryGet("CHUNKSIZE", "0"));
			uiStackSendMessage(m);
		}
		else if (command.equals("MBXLISTITEM"))
		{
			uiStackSendMessage(new MessageMbxListItem(mailboxKnown(new UCResponse_MBXITEM(res, rc))));
		}
		else if (command.equals("MBXLISTFINISHED"))
		{
			uiStackSendMessage(new MessageMbxListFinished());
		}
		else if (command.equals("DEPARTMENT"))
		{
			departmentsPending.add(new UCDepartment(res));
		}
		else if (command.equals("DEPARTMENTSFINISHED"))
		{
			// The list is swapped in whole, so departments never holds a half-filled list.
			departments = departmentsPending;
			departmentsPending = new Vector<UCDepartment>();
			uiStackSendMessage(new MessageDepartmentsFinished());
		}
		else if (command.equals("MBXCHANGED"))
		{
			uiStackSendMessage(new MessageMailboxChanged(mailboxKnown(new UCResponse_MBXITEM(res, rc))));
		}
		else if (command.equals("LOGINSTATUSCHANGED"))
		{
			UCLoginStatusChange l = new UCLoginStatusChange(res);
			UCContactRuntime m = getMailboxById(l.contactId);
			if (m != null)
			{
				// The names sent with the status change are copied too.
				m.LoggedIn = l.loggedIn;
				m.FirstName = l.firstName;
				m.LastName = l.lastName;
				uiStackSendMessage(new MessageMailboxChanged(m));
			}
			// The change goes into the timeline even for mailboxes not known here.
			timeline.addOnlineStatus(l);
			if (cfg.mailboxShouldNotify(l.contactId))
			{
				ntfShow(l.getMailboxName(), rc.str(l.loggedIn ? R.string.IDS_STA_LOGGEDIN : R.string.IDS_STA_LOGGEDOUT));
			}
		}
		else if (command.equals("PHONESTATUS"))
		{
			UCContactRuntime m = getMailboxById(Long.parseLong(res.Get("CONTACTID")));
			// Status for an unknown mailbox is ignored.
			if (m == null) return;
			m.PhoneStatus = Integer.parseInt(res.Get("PHONESTATUS"));
			timeline.addPhoneStatus(m);
			uiStackSendMessage(new MessageMailboxChanged(m));
		}
		else if (command.equals("ALARM"))
		{
			UCNotification n = new UCNotification(res);
			if (cfg.mailboxShouldNotify(n.mailboxId)) ntfShow(appName(), n.notificationText);
		}
	}

	private SearchDb searchDb()
	{
		// The database is opened on the first search that needs it.
		if (searchDb == null) searchDb = new SearchDb(this);
		return searchDb;
	}

	private static boolean searchMatches(UCContactRuntime m, String t)
	{
		// A prefix match of the already lower-cased text against the mailbox number and the first,
		// last and full names; for example "jo" matches a first name "John".
		return m.Mailbox.toLowerCase().startsWith(t) || m.FirstName.toLowerCase().startsWith(t)
			|| m.LastName.toLowerCase().startsWith(t) || m.getFullName().toLowerCase().startsWith(t);
	}

	/**
	 * Known mailboxes answer at once (done false); the server's directory search then gives the
	 * final batch. A number typed is offered to dial, and the search cache adds the mailboxes
	 * seen in earlier sessions.
	 */
	public void search(String text, SearchFlags flags, final ISearcher searcher, int token, final Object tag)
	{
		final Integer tok = token;
		// The text is trimmed and lower-cased for local matching. A name search sends the server
		// the trimmed text with its case kept.
		final String t = text.trim().toLowerCase();
		final SearchResults results = new SearchResults();
		// Digits together with '+', '*' and '#' count as a number, so "+4930" does but "49-30"
		// does not; an empty text is not a number.
		final boolean number = t.matches("[0-9+*#]+");

		if (flags == SearchFlags.all && number)
		{
			UCPhoneBase p = new UCPhoneBase();
			p.Extension = t;
			p.ExtType = Dialer.extTypeDetect(t);
			p.Title = t;
			results.phones.add(p);
		}
		synchronized (mailboxes)
		{
			for (UCContactRuntime m : mailboxes)
			{
				if (searchMatches(m, t)) results.mailboxes.add(m);
			}
		}
		if (flags == SearchFlags.all)
		{
			// Each row's first column is read as a mailbox id, and rows for unknown or already
			// matched mailboxes are skipped. The do-while reads the current row before moving, so
			// match has to return the cursor positioned on a row.
			Cursor cur = searchDb().match(t);
			if (cur != null)
			{
				do
				{
					UCContactRuntime m = getMailboxById(StringExt.getLong(cur.getString(0), 0));
					if (m != null && !results.mailboxes.contains(m)) results.contacts.add(m);
				}
				while (cur.moveToNext());
				cur.close();
			}
		}
		// The first answer has done false and carries only local results.
		searcher.rtOnSearchResults(false, results, tok, tag);

		final Umst u = umst;
		// With no session or an empty text, the same results come again with done true, and the
		// server is not asked.
		if (u == null || t.length() == 0)
		{
			searcher.rtOnSearchResults(true, results, tok, tag);
			return;
		}
		// A name is looked up as a first name and as a last name; the second answer is final.
		final int[] pending = { number ? 1 : 2 };
		Umst.IUCSearchMailbox onServer = new Umst.IUCSearchMailbox()
		{
			@Override
			public void onSearchMailbox(Vector<UCContactRuntime> result, Object tg)
			{
				// Server hits move from contacts to mailboxes, and a mailbox already listed is not
				// added twice.
				for (UCContactRuntime c : result)
				{
					if (!results.mailboxes.contains(c)) results.mailboxes.add(c);
					results.contacts.remove(c);
				}
				pending[0]--;
				// Each call gets a copy, so the searcher can keep one batch while later answers
				// change results.
				SearchResults copy = new SearchResults();
				copy.phones.addAll(results.phones);
				copy.mailboxes.addAll(results.mailboxes);
				copy.contacts.addAll(results.contacts);
				// For example, in a name search the first server answer gives done false and the
				// second gives true.
				searcher.rtOnSearchResults(pending[0] == 0, copy, tok, tag);
			}
		};
		if (number)
		{
			// A number goes out in one request, while a name goes out in two, one by first name
			// and one by last name.
			u.UCSearchMailbox("", UCConst.SortBy.MailboxNumber, true, 1, 25, t, t, "", "", true, onServer, null);
		}
		else
		{
			u.UCSearchMailbox("", UCConst.SortBy.FirstName, true, 1, 25, "", "", text.trim(), "", true, onServer, null);
			u.UCSearchMailbox("", UCConst.SortBy.LastName, true, 1, 25, "", "", "", text.trim(), true, onServer, null);
		}
	}

	public Bitmap getImage(int entityKind, String entityId, String nameForDefaultRender, int mode, boolean b, UmPictureLoader.IUmPicureConsumer consumer, Object tag1, Object tag2)
	{
		UmPictureLoader l = pictureLoader;
		Umst u = umst;
		// Returns null while there is no loader or no session. Otherwise the own mailbox id goes
		// to the loader as its first argument.
		if (l == null || u == null) return null;
		return l.getImage(String.valueOf(u.mailboxId), entityKind, entityId, nameForDefaultRender, mode, b, consumer, tag1, tag2);
	}

	public Bitmap getImage(int entityKind, String entityId, int mode, boolean b, UmPictureLoader.IUmPicureConsumer consumer, Object tag1, Object tag2)
	{
		return getImage(entityKind, entityId, null, mode, b, consumer, tag1, tag2);
	}

	public Bitmap getImageSized(int entityKind, String entityId, String nameForDefaultRender, int size, int mode, boolean b, UmPictureLoader.IUmPicureConsumer consumer, Object tag1, Object tag2)
	{
		UmPictureLoader l = pictureLoader;
		Umst u = umst;
		if (l == null || u == null) return null;
		return l.getImageSized(String.valueOf(u.mailboxId), entityKind, entityId, nameForDefaultRender, size, mode, b, consumer, tag1, tag2);
	}

	// ============================================================================================
	// locations and GPS

	private void onLocationEvent(String command, Map res, String sentence)
	{
		if (command.equals("LOCATIONCHANGED"))
		{
			// The change is applied to the known mailbox and broadcast before the code checks
			// whose location it was.
			long contactId = Long.parseLong(res.Get("CONTACTID"));
			UCLocationNotification n = new UCLocationNotification(res, rc);
			UCContactRuntime m = getMailboxById(contactId);
			if (m != null)
			{
				n.apply(m);
				uiStackSendMessage(new MessageMailboxChanged(m));
			}
			// For other mailboxes: a timeline entry, an optional notification, and a widget
			// refresh only for mailboxes configured for widgets.
			if (contactId != umst.mailboxId)
			{
				timeline.addLocationChange(n);
				if (cfg.mailboxShouldNotify(contactId) && m != null)
				{
					ntfShow(m.getFullName(), n.locationName);
				}
				if (m != null && cfg.mailboxCanWorkWithWidget(contactId)) widgetsRefresh();
				return;
			}
			// the own location; the lists show it, so it changes on the UI thread
			callman.handle(command, sentence);
			// Captured to detect a session change before the posted block runs.
			final Umst u = umst;
			runUi(() ->
			{
				// A session dropped meanwhile has reset it.
				if (u != umst) return;
				// The new current location is built with the previous one passed in.
				currentLocation = new UCCurrentLocation(res, rc, currentLocation);
				currentLocationAge++;
				// Asks for the phones of the new location; LOCATIONPHONESFINISHED fills
				// phonesLocation.
				u.UCGetLocationPhones(currentLocation.LocationId);
				uiStackSendMessage(new MessageLocationChanged());
				ActivityMain a = currentActivity;
				if (a != null) a.setLocation();
				// The first own location after login completes the start: the app icon switches to
				// logged in, and the main menu replaces the progress screen.
				if (!initialized)
				{
					initialized = true;
					updateAppIcon(true);
					// The colleagues are known now: the main menu takes a widget's tap on one over.
					uiStackInitPush(new ScrMainMenu(this));
				}
				widgetsRefresh();
			});
		}
		else if (command.equals("LOCATIONSSTARTED"))
		{
			// A new run starts a fresh list, which LOCATIONSFINISHED publishes.
			locationsPending = new Vector<UCLocation>();
		}
		else if (command.equals("LOCATION"))
		{
			UCLocation l = new UCLocation(res);
			// Names are translated by type into the current language.
			l.LocationName = UCLocation.TranslateLocation(l.LocationType, l.LocationName, rc);
			locationsPending.add(l);
		}
		else if (command.equals("LOCATIONSFINISHED"))
		{
			locations = locationsPending;
			locationsPending = new Vector<UCLocation>();
		}
		else if (command.equals("SETCURRENTLOCATIONOK"))
		{
			// A successful set is followed by reading the current location back.
			umst.UCGetCurrentLocation();
		}
		else if (command.equals("SETCURRENTLOCATIONFAILED"))
		{
			ntf().showToast(false, rc.str(R.string.IDS_WIDGET_INVALID_LOCATION), R.drawable.warning_50);
		}
		else if (command.equals("PHONESSTARTED"))
		{
			phonesPending = new Vector<UCLocationPhone>();
		}
		else if (command.equals("PHONE"))
		{
			phonesPending.add(new UCLocationPhone(res));
		}
		else if (command.equals("PHONESFINISHED"))
		{
			phones = phonesPending;
			phonesPending = new Vector<UCLocationPhone>();
		}
		else if (command.equals("LOCATIONPHONESSTARTED"))
		{
			phonesLocationPending = new Vector<UCLocationPhone>();
		}
		else if (command.equals("LOCATIONPHONE"))
		{
			phonesLocationPending.add(new UCLocationPhone(res));
		}
		else if (command.equals("LOCATIONPHONESFINISHED"))
		{
			phonesLocation = phonesLocationPending;
			phonesLocationPending = new Vector<UCLocationPhone>();
			uiStackSendMessage(new MessageLocationPhones());
		}
		else if (command.equals("MAILBOXPOSITION"))
		{
			// Coordinates, accuracy and time may each be null when missing.
			uiStackSendMessage(new MessageGeoMailbox(Long.parseLong(res.Get("CONTACTID")), geoDouble(res, "LAT"), geoDouble(res, "LON"), geoAccuracy(res), geoTime(res)));
		}
		else if (command.equals("GROUPPOSITION"))
		{
			long groupId = Long.parseLong(res.Get("GROUPID"));
			// GROUPPOSITION items collect per group until GROUPPOSITIONSFINISHED arrives.
			MessageGeoGroup m = geoGroupsPending.get(groupId);
			if (m == null)
			{
				m = new MessageGeoGroup(groupId);
				geoGroupsPending.put(groupId, m);
			}
			m.add(Long.parseLong(res.Get("CONTACTID")), geoDouble(res, "LAT"), geoDouble(res, "LON"), geoAccuracy(res), geoTime(res));
		}
		else if (command.equals("GROUPPOSITIONSFINISHED"))
		{
			long groupId = Long.parseLong(res.Get("GROUPID"));
			MessageGeoGroup m = geoGroupsPending.remove(groupId);
			// A group with no positions still gets an empty message.
			uiStackSendMessage(m != null ? m : new MessageGeoGroup(groupId));
		}
	}

	private static Double geoDouble(Map res, String key)
	{
		String v = res.TryGet(key, "");
		// An empty or missing value gives null; a non-numeric value throws.
		return v.length() > 0 ? Double.valueOf(v) : null;
	}

	private static Float geoAccuracy(Map res)
	{
		String v = res.TryGet("ACCURACY", "");
		return v.length() > 0 ? Float.valueOf(v) : null;
	}

	private static Date geoTime(Map res)
	{
		String v = res.TryGet("TIME", "");
		// TIME is read as UTC.
		return v.length() > 0 ? StringExt.UCDateToDate(v, true, TimeZone.getTimeZone("UTC")) : null;
	}

	public void locationsSort()
	{
		synchronized (locations)
		{
			Collections.sort(locations, new Comparator<UCLocation>()
			{
				@Override
				public int compare(UCLocation a, UCLocation b)
				{
					// Sorts by type, then by name ignoring case; for example type 0 "Home" comes
					// before type 1 "Office".
					if (a.LocationType != b.LocationType) return a.LocationType - b.LocationType;
					return a.LocationName.compareToIgnoreCase(b.LocationName);
				}
			});
		}
	}

	/**
	 * The location a GPS place or a set-location widget names: 0 follows the schedule, a location
	 * id sets that location, otherwise only the availability changes.
	 */
	private UCCurrentLocation locationFor(Cfg.LocationSetBase w)
	{
		if (w.locationId == 0) return new UCCurrentLocation();
		if (w.locationId > 0)
		{
			UCLocation ucl = null;
			for (UCLocation l : locations)
			{
				if (l.LocationId == w.locationId) ucl = l;
			}
			// A location id that is not in the list gives null, and nothing is set.
			if (ucl == null) return null;
			UCCurrentLocation l = UCCurrentLocation.createScheduled(w.timeOption, umst);
			l.LocationId = ucl.LocationId;
			// An availability below 0 takes the location's default; 0 means unavailable and
			// anything above 0 means available.
			l.Available = (w.availability >= 0) ? (w.availability > 0) : ucl.AvailableByDefault;
			// A temporary location keeps the current extension, its id and its type.
			if (currentLocation != null && ucl.LocationType == UCLocation.LOCT_TEMPORARY)
			{
				l.ExtId = currentLocation.ExtId;
				l.Ext = currentLocation.Ext;
				l.ExtType = currentLocation.ExtType;
			}
			return l;
		}
		// For a negative id only the availability changes, on a copy of the current location. That
		// happens only when a current location is known and an availability is given.
		if (w.availability >= 0 && currentLocation != null)
		{
			UCCurrentLocation l = new UCCurrentLocation(currentLocation);
			l.prepareManual();
			l.Available = (w.availability > 0);
			return l;
		}
		return null;
	}

	public void enableGpsAsync(ActivityMain activity, final PositioningServices.AsyncOpResult result)
	{
		// With GPS off, positioning is stopped, polling is cancelled and success is reported at
		// once.
		if (!cfg.gps)
		{
			positioningServices.disable();
			gpsSchedule();
			result.onPositioningServicesOpResult(true);
			return;
		}
		// The bits of gpsProviders choose between the GPS and network providers.
		boolean gps = cfg.gps && (cfg.gpsProviders & Cfg.GPSPROVIDERS_GPS) != 0;
		boolean net = cfg.gps && (cfg.gpsProviders & Cfg.GPSPROVIDERS_NET) != 0;
		positioningServices.enable(activity, this, gps, net, new PositioningServices.AsyncOpResult()
		{
			@Override
			public void onPositioningServicesOpResult(boolean bOk)
			{
				// Polling is rescheduled whatever the outcome, because gpsSchedule checks
				// isEnabled itself.
				gpsSchedule();
				result.onPositioningServicesOpResult(bOk);
			}
		});
	}

	public void updateGpsPollPeriod()
	{
		positioningServices.updateGpsPollPeriod(cfg.gpsPollPeriod * 60000L);
	}

	/**
	 * Polls the positioning every 15 s while GPS is on and a session is up.
	 */
	private void gpsSchedule()
	{
		spatialTracking = cfg.gps && positioningServices.isEnabled();
		// Any existing task is cancelled first, so at most one poll task runs.
		if (gpsTask != null)
		{
			gpsTask.cancel();
			gpsTask = null;
		}
		if (!spatialTracking) return;
		gpsTask = new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					gpsPoll();
				}
				catch (Exception e)
				{
					UcLog.ex(e);
				}
			}
		};
		// The first poll runs after 1 s and then every 15 s on the shared timer thread.
		timerShared.schedule(gpsTask, 1000, 15000);
	}

	private void gpsPoll()
	{
		positioningServices.scheduler();
		Location fix = positioningServices.refresh();
		// Runs on the timer thread. The scheduler and refresh steps run even when there is no fix
		// or no session.
		if (fix == null || !loggedIn) return;
		if (locLastAccured != null && fix.getTime() == locLastAccured.getTime()) return;
		locLastAccured = fix;
		locLastAccuredTime = System.currentTimeMillis();
		gpsLog("fix " + Cfg.LocationDefinition.fixDescription(fix));
		// Each new fix is reported to the server before the place is matched.
		umst.UCReportLocation(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), fix.getTime(), "");
		uiStackSendMessage(new MessageGpsNewFix());

		LocationMatchInfo best = null;
		for (Cfg.LocationDefinition d : cfg.locations)
		{
			LocationMatchInfo m = LocationMatchInfo.getMatch(d, fix, true);
			if (m == null) continue;
			gpsLog(m.description);
			// The best match has the highest match level, and ties go to the smaller
			// distanceIdeal.
			if (best == null || m.match.ordinal() > best.match.ordinal()
				|| (m.match == best.match && m.distanceIdeal < best.distanceIdeal)) best = m;
		}
		// With no match, the undefined location definition is used.
		Cfg.LocationDefinition match = (best != null) ? best.locDef : cfg.locationUndefined;
		Cfg.LocationDefinition prev = gpsMatch;
		// With the same definition as last time nothing is sent, so the location is set only on a
		// change.
		if (match == prev) return;
		gpsMatch = match;
		gpsLog("match: " + match.name);
		uiStackSendMessage(new MessageGpsMatch(prev, match));
		UCCurrentLocation l = locationFor(match);
		// locationFor may return null, for example for an unknown location id, and then only the
		// message is sent.
		if (l != null) umst.UCSetLocation(l);
	}

	public void gpsLog(String line)
	{
		synchronized (gpsLogLines)
		{
			gpsLogLines.add(StringExt.timeString() + " " + line);
			while (gpsLogLines.size() > 500) gpsLogLines.remove(0);
			gpsLogStamp++;
		}
	}

	public long gpsLoggerState()
	{
		return gpsLogStamp;
	}

	public ArrayList<String> gpsLoggerDump()
	{
		synchronized (gpsLogLines)
		{
			return new ArrayList<String>(gpsLogLines);
		}
	}

	public Cfg.LocationDefinition gpsLastMatch()
	{
		return gpsMatch;
	}

	public void showSpatialTrackingNotice(boolean b)
	{
		if (b) ntf().showToast(false, rc.str(R.string.IDS_SPATIALTRACKING_OPTION_NOTES), R.drawable.environment_network_50);
	}

	// ============================================================================================
	// calls

	private final IEventSubscriber callmanSubscriber = new IEventSubscriber()
	{
		@Override
		public void onEvent(Object sender, String action, Object arg)
		{
			if (action.equals(CallMan.EVENT_CALL_ADDED))
			{
				CallMan.Call call = (CallMan.Call)arg;
				uiStackSendMessage(new MessageCallAdded(call));
				// The callback to the own phone has come: its banner is done.
				ActivityBanner b = callbackBanner;
				if (b != null) b.doFinish();
				// Only incoming calls notify, showing the name or, when the name is empty, the
				// number.
				if (cfg.ntfNewCall && !call.outgoing)
				{
					ntfShow(rc.str(R.string.IDS_STA_CALLING), call.remoteName.length() > 0 ? call.remoteName : call.remotePhone.toString());
				}
			}
			else if (action.equals(CallMan.EVENT_CALL_REMOVED))
			{
				uiStackSendMessage(new MessageCallRemoved((CallMan.Call)arg));
			}
			else if (action.equals(CallMan.EVENT_CALL_UPDATE))
			{
				uiStackSendMessage(new MessageCallUpdate((CallMan.Call)arg));
			}
			else if (action.equals(CallMan.Call.EVENT_UMST_COMMAND))
			{
				Umst u = umst;
				// CallMan's protocol commands go out on the current session and are dropped when
				// there is none.
				if (u != null) u.UCRequestSend((String)arg, false);
			}
			else if (action.equals(CallMan.EVENT_SET_TIMER))
			{
				Object[] a = (Object[])arg;
				// arg holds the call and then the number of seconds.
				callTimer((CallMan.Call)a[0], (Integer)a[1]);
			}
			else if (action.equals(CallMan.EVENT_LOG))
			{
				UcLog.d("CallMan", String.valueOf(arg));
			}
		}
	};

	/**
	 * A call has at most one timer; a new request replaces it and a period of 0 only cancels.
	 */
	private void callTimer(final CallMan.Call call, int seconds)
	{
		TimerTask old = callTimers.remove(call);
		if (old != null) old.cancel();
		if (seconds <= 0) return;
		TimerTask t = new TimerTask()
		{
			@Override
			public void run()
			{
				// A task that fires after being replaced or cancelled first checks that it is
				// still the registered one, and does nothing otherwise.
				if (callTimers.get(call) != this) return;
				callTimers.remove(call);
				call.onTimer();
			}
		};
		callTimers.put(call, t);
		// Seconds are converted to milliseconds, for example 30 becomes 30000.
		timerShared.schedule(t, seconds * 1000L);
	}

	/**
	 * The number of Rt's own call-list requests still waiting for CALLLISTFINISHED. While it is
	 * above 0, list answers are kept from the Call history screen.
	 */
	private int callListOwn = 0;

	/**
	 * Asks for the latest calls, so they reach the timeline without the Call history screen.
	 */
	private void callListLatest()
	{
		callListOwn++;
		umst.UCListCalls(ScrCallHistory.CHUNK_SIZE, 1, 7);
	}

	private void onCallEvent(String command, Map res)
	{
		// The answers to Rt's own requests (callListLatest) feed only the timeline.
		if (command.equals("CALLLISTSTARTED"))
		{
			if (callListOwn == 0) uiStackSendMessage(ScrCallHistory.MessageTotal.get(Long.parseLong(res.Get("TOTALSIZE"))));
		}
		else if (command.equals("CALLLISTITEM"))
		{
			UCResponse_LISTCALLITEM item = new UCResponse_LISTCALLITEM(res, rc);
			// Every item reaches the timeline, whoever asked for the list.
			timeline.addCall(item);
			if (callListOwn == 0) uiStackSendMessage(ScrCallHistory.MessageItem.get(item));
		}
		else if (command.equals("CALLLISTFINISHED"))
		{
			// For example, with the counter at 1, the finish of Rt's request brings it to 0 and no
			// finish message is sent; the next list then goes to the screens.
			if (callListOwn > 0) callListOwn--;
			else uiStackSendMessage(ScrCallHistory.MessageFinish.get());
		}
		else if (command.equals("MWI"))
		{
			boolean m = !"0".equals(res.TryGet("MWI", "0"));
			int voice = Integer.parseInt(res.TryGet("NEWVOICE", "0"));
			int fax = Integer.parseInt(res.TryGet("NEWFAX", "0"));
			int text = Integer.parseInt(res.TryGet("NEWTEXT", "0"));
			// Notifies only when the voice count rose, for example from 2 to 3 but not from 3 to
			// 2.
			boolean more = voice > newVoice;
			newVoice = voice;
			timeline.addMessageCounters(voice, fax, text);
			uiStackSendMessage(new MessageMessageCountersChanged(voice, fax, text));
			// The MWI message is sent only when the flag changes.
			if (m != mwi)
			{
				mwi = m;
				uiStackSendMessage(new MessageMwiChanged(m));
			}
			if (more && cfg.ntfMwi) ntfShow(appName(), rc.str(R.string.ANDROID_STR_MWI_IS_ON));
		}
		else if (command.equals("SERVICES"))
		{
			svcWeLink = !"0".equals(res.TryGet("WELINK", "0"));
		}
		else if (command.equals("FORMATTEDNUMBER"))
		{
			// The formatters go on to build dialogs, so they get the answer on the UI thread.
			final Umst u = umst;
			runUi(() -> u.formattedNumber(res));
		}
	}

	public Dialer dialer(ActivityMain activityOrNull)
	{
		return new Dialer(this, activityOrNull);
	}

	public void showCallBackBanner()
	{
		Intent i = new Intent(this, ActivityBanner.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	public void reformatOwnPhoneNumber()
	{
		Umst u = umst;
		// Skipped when there is no session or no own phone number; the result arrives later
		// through the callback.
		if (u == null || cfg.ownPhone.length() == 0) return;
		u.PhoneFormat(new PhoneFormatter()
		{
			@Override
			public void PhoneFormatResult(String phoneOriginal, String title, String phoneFormatted, boolean found, Object tag)
			{
				// Umst hands the values over as (original, title, formatted, found, tag).
				ownPhoneNumberFormatted = phoneFormatted;
			}
		}, cfg.ownPhone, "", null);
	}

	public boolean canVoip()
	{
		return voip;
	}

	private String[] smartCallCaps()
	{
		// Offers audio and video only when the login set VOIP; otherwise there are no
		// capabilities.
		return voip ? new String[] { SmartCalls.SMARTPOINT_CAP_OPENTOK_AUDIO, SmartCalls.SMARTPOINT_CAP_OPENTOK_VIDEO } : new String[0];
	}

	private SmartCalls.UcSmartCall smartCallGet(String callId)
	{
		// A linear search by call id that returns null when none matches.
		for (int i = 0; i < smartCalls.count(); i++)
		{
			if (smartCalls.get(i).callId.equals(callId)) return smartCalls.get(i);
		}
		return null;
	}

	public void showSmartCall(UCContactRuntime mbx)
	{
		// A random UUID names the call for both sides.
		String callId = UUID.randomUUID().toString();
		SmartCalls.UcSmartCall call = smartCalls.createCallObject(callId);
		call.callId = callId;
		call.incoming = false;
		call.optMailbox = mbx;
		call.displayName = mbx.getFullName();
		call.smartCallEndpoints = mbx.smartCallEndpoints;
		smartCalls.addObject(call);
		Hashtable<String, String> caps = new Hashtable<String, String>();
		for (String c : smartCallCaps()) caps.put(c, c);
		umst.UCSmartCallDo(smartCalls, mbx.MailboxID, null, callId, caps, umst.getMbx(), SmartCalls.SMARTCALL_KIND_OPENTOK, new Hashtable<String, String>());
		// The call screen is pushed before the created message, so that screen already receives
		// the message.
		uiStackPush(new ScrNwSmartCall(this, call), true);
		uiStackSendMessage(MessageSmartCall.create(MessageSmartCall.USM_SMARTCALL_CREATED).setCall(call));
	}

	public void answerSmartCall(SmartCalls.UcSmartCall call)
	{
		umst.UCSmartCallAnswer(smartCalls, call.optMailbox.MailboxID, null, call.callId, smartCallCaps());
		// The call is marked connected locally right after the answer is sent.
		call.status = SmartCalls.eSmartCallStatus.Connected;
		call.timeConnected = System.currentTimeMillis();
		uiStackSendMessage(MessageSmartCall.create(MessageSmartCall.USM_SMARTCALL_NEW_STATUS).setCall(call));
	}

	public void hangupSmartCall(SmartCalls.UcSmartCall call)
	{
		Umst u = umst;
		// The hang-up is sent only with a session and a known peer; the call ends locally in every
		// case.
		if (u != null && call.optMailbox != null) u.UCSmartCallHangup(smartCalls, call.optMailbox.MailboxID, null, call.callId);
		smartCallEnded(call, SmartCalls.eSmartCallStatus.Finished);
	}

	private void smartCallEnded(SmartCalls.UcSmartCall call, SmartCalls.eSmartCallStatus status)
	{
		call.status = status;
		call.timeFinished = System.currentTimeMillis();
		smartCalls.removeObject(call);
		uiStackSendMessage(MessageSmartCall.create(MessageSmartCall.USM_SMARTCALL_NEW_STATUS).setCall(call));
	}

	public void refreshSmartCallEndpoints(UCContactRuntime mbx)
	{
		Umst u = umst;
		if (u != null) u.UCSmartCallAskCaps(smartCalls, mbx.MailboxID, null);
	}

	/**
	 * The smart-call signalling another session sends through the server (SYSMSG with VOIPX).
	 */
	private void onSysMsg(Map res)
	{
		// SYSDATA holds a nested sentence that is parsed like a normal one, and only VOIPX
		// commands are handled.
		Map d = umst.UCResponseParse(res.Get("SYSDATA"));
		if (d == null || !"VOIPX".equals(d.TryGet("CMD", ""))) return;
		String op = d.TryGet("OP", "");
		long fromId = Long.parseLong(res.Get("CONTACTID"));
		UCContactRuntime mbx = getMailboxById(fromId);
		String origin = d.TryGet("FROM", "");
		if (op.equals("ASKCAPS"))
		{
			// Capability questions are answered even when they come from unknown mailboxes.
			umst.UCSmartCallSendCaps(smartCalls, fromId, origin, smartCallCaps());
			return;
		}
		// Every other operation needs a known mailbox.
		if (mbx == null) return;
		if (op.equals("CAPS"))
		{
			Hashtable<String, String> caps = new Hashtable<String, String>();
			for (String c : StringExt.Split(d.TryGet("CAPS", ""), ','))
			{
				if (c.length() > 0) caps.put(c, c);
			}
			Vector<SmartCalls.UcSmartCallEndpoint> eps = new Vector<SmartCalls.UcSmartCallEndpoint>();
			if (mbx.smartCallEndpoints != null)
			{
				for (SmartCalls.UcSmartCallEndpoint e : mbx.smartCallEndpoints)
				{
					// The endpoint list is rebuilt: the sender's old entry is replaced, and an
					// empty CAPS removes it.
					if (!origin.equals(e.sessionId)) eps.add(e);
				}
			}
			if (caps.size() > 0) eps.add(SmartCalls.UcSmartCallEndpoint.createForMailbox(mbx, origin, caps));
			mbx.smartCallEndpoints = eps;
			// The revision grows so that screens can tell the endpoint list changed.
			mbx.smartCallEndpointsRevision++;
			uiStackSendMessage(MessageSmartCall.create(MessageSmartCall.USM_SMARTCALL_CAPABILITY).setMailbox(mbx));
			return;
		}
		String callId = d.TryGet("CALLID", "");
		SmartCalls.UcSmartCall call = smartCallGet(callId);
		// A CALL for a call id that is already known matches none of the branches below and is
		// ignored.
		if (op.equals("CALL") && call == null)
		{
			call = smartCalls.createCallObject(callId);
			call.callId = callId;
			call.incoming = true;
			call.optMailbox = mbx;
			call.displayName = mbx.getFullName();
			smartCalls.addObject(call);
			// The caller is told the call is being processed before the call screen is pushed.
			umst.UCSmartCallProcessing(smartCalls, fromId, origin, callId);
			uiStackPush(new ScrNwSmartCall(this, call), true);
			uiStackSendMessage(MessageSmartCall.create(MessageSmartCall.USM_SMARTCALL_CREATED).setCall(call));
			ntfShow(call.displayName, rc.str(R.string.IDS_STA_CALLING));
		}
		else if (call == null)
		{
			return;
		}
		else if (op.equals("RING") || op.equals("PROCESSING"))
		{
			call.gotHeartbeat = true;
		}
		else if (op.equals("ANSWERING"))
		{
			call.status = SmartCalls.eSmartCallStatus.Connected;
			call.timeConnected = System.currentTimeMillis();
			uiStackSendMessage(MessageSmartCall.create(MessageSmartCall.USM_SMARTCALL_NEW_STATUS).setCall(call));
		}
		else if (op.equals("HANGUP"))
		{
			// A hang-up while the call is still in the calling state counts as rejected; otherwise
			// the call is finished.
			smartCallEnded(call, call.status == SmartCalls.eSmartCallStatus.Calling ? SmartCalls.eSmartCallStatus.Rejected : SmartCalls.eSmartCallStatus.Finished);
		}
	}

	// ============================================================================================
	// chats, timeline, notifications

	public boolean isSendingGlobalUtf8()
	{
		ThreadSocket ts = threadSocket;
		// False when there is no socket.
		return ts != null && ts.sendAsUtf8;
	}

	public Timeline getTimeline()
	{
		return timeline;
	}

	private void onChatEvent(String command, Map res)
	{
		if (command.equals("LANMSGFAILED"))
		{
			UCContactRuntime to = getMailboxByNumber(res.Get("MBXTO"));
			Conversation c = ConversationFactory.get(this, to, false);
			// A failed send is added to the recipient's conversation; when there is no such
			// conversation, it is dropped.
			if (c == null) return;
			ConversationMessageLantalkSendError m = new ConversationMessageLantalkSendError(this);
			m.text = res.TryGet("MSGTEXT", "");
			c.messages.add(m);
			uiStackSendMessage(MessageConversationUpdated.create(c));
			return;
		}
		long fromId = Long.parseLong(res.Get("CONTACTID"));
		// The own sessions hear of the own messages too; the sending screen shows them already.
		if (fromId == umst.mailboxId) return;
		// An unknown sender is built from the message fields and made known.
		UCContactRuntime from = getMailboxById(fromId);
		if (from == null)
		{
			from = new UCContactRuntime();
			from.MailboxID = fromId;
			from.Mailbox = res.Get("MBXFROM");
			from.FirstName = res.TryGet("FNAME", "");
			from.LastName = res.TryGet("LNAME", "");
			from.LoggedIn = true;
			from = mailboxKnown(from);
		}
		Conversation c;
		if (command.equals("LANMSGTOGROUP"))
		{
			long groupId = Long.parseLong(res.Get("GROUPID"));
			UCGroup g = getGroupById(groupId);
			if (g == null)
			{
				// An unknown group is built from the message's group id and name, with an empty
				// number.
				g = new UCGroup();
				g.Id = groupId;
				g.Number = "";
				g.Name = res.TryGet("GROUPNAME", "");
			}
			c = ConversationFactory.get(this, g);
		}
		else if (command.equals("LANBROADCAST"))
		{
			c = ConversationFactory.getBroadcast(this);
		}
		else
		{
			c = ConversationFactory.get(this, from, true);
		}
		ConversationMessageLantalkIncoming m = new ConversationMessageLantalkIncoming(this);
		// Each DEL character (0x7f) in the text becomes a newline.
		m.text = res.TryGet("MSGTEXT", "").replace('\u007f', '\n');
		m.otherParty = from.getFullName();
		m.parseGeoMessage(true);
		c.messages.add(m);
		// The unread count grows only when the conversation is not on top.
		if (!ConversationUiFactory.isOnTop(c, this)) c.unread++;
		uiStackSendMessage(MessageConversationUpdated.create(c));
		timeline.addChatMessage(UniListItem.translateMailboxColor(from), from.MailboxID, from.Mailbox, from.getFullName(), true, m.text);
		if (cfg.ntfLantalk) ntfShow(from.getFullName(), m.text);
	}

	/**
	 * A notification while the UI is not in front.
	 */
	private void ntfShow(String ntfTitle, String ntfText)
	{
		ActivityMain a = currentActivity;
		// Nothing is shown while the activity is in the foreground.
		if (a != null && a.isForeground()) return;
		ntfEngine.showNotification(0, R.drawable.uccm_icon, null, null, ntfTitle, ntfText, cfg.notificationPopup, false, null, null, false, 0);
	}

	public NtfEngine ntf()
	{
		return ntfEngine;
	}

	public void ntfHide()
	{
		ntfEngine.clearNotifications();
	}

	/**
	 * The status-bar icon shows the session's state while the setting is on.
	 */
	public void updateAppIcon(boolean b)
	{
		if (cfg.statusBarIcon)
		{
			// The text is the logged-in or logged-out status, followed by the title when logged
			// in.
			ntfEngine.appIcon(appName(), rc.str(loggedIn ? R.string.IDS_STA_LOGGEDIN : R.string.IDS_STA_LOGGEDOUT) + (loggedIn ? " " + title : ""), R.drawable.uccm_icon);
		}
		else
		{
			ntfEngine.appIconRemove();
		}
	}

	// ============================================================================================
	// widgets

	private void widgetsRefresh()
	{
		// Each kind of widget is refreshed only when widgets of that kind exist.
		if (UCAppWidgetUpdateService.getWidgetIds(this) != null) UCAppWidgetUpdateService.start(this, false);
		if (UCAppWidgetProviderSetLoc.hasWidgets(this, AppWidgetManager.getInstance(this))) UCAppWidgetSetLocService.refreshWidgets(this);
	}
}
