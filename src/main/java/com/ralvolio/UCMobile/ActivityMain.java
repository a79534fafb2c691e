/*
 * Hosts the main window: onStart binds through Rt.serviceBind, and the instance it gets back is
 * kept in rt until onStop or disconnection. Back key, menus, context menus, low-memory events and
 * permission results are passed to calls on rt. Screens show their content through
 * setContentViewBound; a screen with a bound action goes into one shared layout whose tagged
 * buttons and paged free field move along the fixed order people, chat, call, mail, timeline,
 * location. recharge fills the pager's left and right slots from rt's stack, from screens the
 * pager already holds, or with new screens, and each scroll feeds the new current screen back into
 * recharge. A repeating timer makes three indicator views blink, and dialog ids from acquireIdd
 * carry a creator that onCreateDialog uses once.
 */
package com.ralvolio.UCMobile;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.chats.ConversationFactory;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageNewMetrics;
import com.ralvolio.UCMobile.screens.ScrNwCalls;
import com.ralvolio.UCMobile.screens.ScrNwChats;
import com.ralvolio.UCMobile.screens.ScrNwLocation;
import com.ralvolio.UCMobile.screens.ScrNwLocationMain;
import com.ralvolio.UCMobile.screens.ScrNwMail;
import com.ralvolio.UCMobile.screens.ScrNwPeople;
import com.ralvolio.UCMobile.screens.ScrNwTimeline;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;
import com.ralvolio.UCMobile.sys.VersionVerification;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ui.Ui;
import com.ralvolio.UCMobile.ui.UiRef;
import com.ralvolio.UCMobile.ui.ViewPager;
import com.ralvolio.UCMobile.umst.Umst;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Also acts as its own ServiceConnection, so the same object is passed to Rt.serviceBind in
 * onStart and to unbindService in onStop, and as the ISearchMatch filter used for timeline
 * lookups.
 */
public class ActivityMain
	extends AppCompatActivity
	implements ServiceConnection, UCScreen.ISearchMatch
{
	/**
	 * Registered through acquireIdd; onCreateDialog calls it with the id it was registered under
	 * and turns a thrown exception or a null result into a RuntimeException.
	 */
	public static interface IDialogCreator
	{
		public Dialog dialogCreatorCreate(int id);
	}

	// bound service
	public Rt rt = null;

	// identificators
	private final String strIdentity = "UC.ActivityMain@" + Integer.toHexString(hashCode());
	public final String DEFAULT_LANGUAGE = Locale.getDefault().getLanguage().toLowerCase();
	/**
	 * Fixed order for getNextAction and getPrevAction: index 0 is people and index 5 is location,
	 * so the next action after location is null unless ring is set, in which case it wraps to
	 * people.
	 */
	private static final Vector<String> actionOrder = new Vector<String>(Arrays.asList(new String[] { "people", "chat", "call", "mail", "timeline", "location" }));

	// GMS
	private volatile Boolean canGooglePlay = null;
	/**
	 * Three states: null until the first onResume checks Google Play services, then TRUE or FALSE;
	 * this accessor reports false while the check has not run yet.
	 */
	public boolean canGooglePlay() { return canGooglePlay != null && canGooglePlay; }

	// screen metrics
	private WindowManager windowManager = null;
	private Display display = null;
	/**
	 * Filled by getMetrics in onCreate and again on each configuration change; getSize converts dp
	 * through it.
	 */
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Raw display width and height in pixels, refreshed in getMetrics together with
	 * displayMetrics.
	 */
	public int screenWidth;
	public int screenHeight;

	// init
	private boolean _inBackground = true;
	private View titlePart = null;
	private TextView textViewTitle = null;
	/**
	 * Shared layout for every screen with a bound action. setContentViewBound inflates it once, on
	 * first use, choosing the landscape or portrait variant at that moment, and reuses it
	 * afterwards.
	 */
	private ViewGroup mainField = null;
	/**
	 * These three views are looked up when mainField is inflated; the timer task checks them for
	 * null because they do not exist before then.
	 */
	private View unreadMessagesIndicator = null;
	private View callmanIndicator = null;
	private View voicemailIndicator = null;
	/**
	 * Pager for the left, current and right screens, created together with mainField.
	 */
	private ViewPager freeField = null;
	/**
	 * Set by recharge when a scroll pushes or falls to a screen. When that same screen next calls
	 * setContentViewBound, the call clears this field and skips the recharge, so the pager keeps
	 * the arrangement it already has.
	 */
	private UCScreen scrPushed = null;
	// dialogs
	private Object dialogWorksMutex = new Object();
	/**
	 * Pending dialog creators and their log names, keyed by id and guarded by dialogWorksMutex;
	 * onCreateDialog removes both entries when it consumes them.
	 */
	private HashMap<Integer, IDialogCreator> dialogCreators = new HashMap<Integer, IDialogCreator>();
	private HashMap<Integer, String> dialogAnnotations = new HashMap<Integer, String>();
	/**
	 * Next dialog id. It is static, so ids keep rising across activity instances: the first one
	 * handed out is 0x7f000000, the next 0x7f000001, and so on.
	 */
	private static int iddValue = 0x7f000000;

	/**
	 * Reserves the next id and registers name and creator under it, so showing a dialog with this
	 * id makes onCreateDialog call the creator. Each registration serves one onCreateDialog call,
	 * because the entries are removed there.
	 */
	public int acquireIdd(String name, IDialogCreator creator)
	{
		// This local shadows the static counter; the static value is read and incremented inside
		// the lock.
		int iddValue;
		synchronized (dialogWorksMutex)
		{
			iddValue = ActivityMain.iddValue;
			ActivityMain.iddValue++;

			dialogAnnotations.put(iddValue, name);
			dialogCreators.put(iddValue, creator);
		}
		UcLog.d(strIdentity, "acquireIdd " + Integer.toString(iddValue) + ": " + name);
		return iddValue;
	}

	// ISearchMatch
	@Override
	public boolean ucScreenMatch(UCScreen scr)
	{
		// Used as the matcher passed to uiStackPullSingle and checked in getScreenForAction. Only
		// a timeline screen whose sameFilter(null) is true counts; any other screen, or null,
		// gives false.
		if (scr instanceof ScrNwTimeline)
		{
			return ((ScrNwTimeline)scr).sameFilter(null);
		}
		return(false);
	}

	// buttons
	private Timer timer = null;
	/**
	 * Created once in setContentViewBound and nulled in onStop, so after a restart the next bound
	 * content view schedules a new timer.
	 */
	private Runnable timerTask = null;
	/**
	 * Flipped on every tick, and indicators show only while it is true. With the 900 ms period
	 * this gives 900 ms on and 900 ms off.
	 */
	private boolean timerTaskOdd = false;

	// content view
	private View lastContentView = null;

	// location reflect
	private Runnable runnableReflectLocation =  new Runnable()
	{
		@Override
		public void run()
		{
			// Posted to the UI thread by setLocation and also run directly from
			// setContentViewBound. Each step returns quietly while the layout, rt, its current
			// location or the image views are not there yet.
			ViewGroup mainField = ActivityMain.this.mainField;
			if (mainField == null) return;
			Rt rt = ActivityMain.this.rt;
			if (rt == null) return;
			UCCurrentLocation clc = rt.currentLocation;
			if (clc == null) return;

			// The location button image comes from Rt.newImageIdForLocationType for the location
			// type; the availability image below it is one of two drawables picked by Available.
			int idMain = Rt.newImageIdForLocationType(clc.LocationType);
			ImageButton view = (ImageButton)mainField.findViewById(R.id.main_image_location);
			if (view == null) return;
			view.setImageResource(idMain);

			ImageView view2 = (ImageView)mainField.findViewById(R.id.main_image_availability);
			if (view2 == null) return;
			view2.setImageResource(clc.Available ? R.drawable.nw_locations_available16 : R.drawable.nw_locations_unavailable16);
		}
	};

	// routines
	public int getSize(int px)
	{
		// Converts dp to pixels with the cached metrics and truncates. At density 1.5, getSize(10)
		// gives 15 and getSize(3) gives 4, since 4.5 is cut down.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, displayMetrics);
	}

	/**
	 * Walks rt's stack from index size-1 down to 0, calling uiStackSwitchingToScreen for each
	 * index it visits. It returns the first screen whose boundButton is non-empty, or null when
	 * there is none.
	 */
	private UCScreen getNearestBound()
	{
		for (int iWalk = rt.uiStackSize() - 1; iWalk >= 0; iWalk--)
		{
			UCScreen s = rt.uiStackSwitchingToScreen(this, iWalk);
			String sBound = s.boundButton();
			if (sBound != null && sBound.length() > 0)
			{
				return s;
			}
		}
		return null;
	}

	/**
	 * Gives the action after the nearest bound screen's action, without wrapping; the result is
	 * null when nothing is bound or that action is location, the last one.
	 */
	private String getNextAction()
	{
		UCScreen sBoundNearest = getNearestBound();
		if (sBoundNearest != null)
		{
			return getNextAction(sBoundNearest.boundButton(), false);
		}
		return null;
	}

	private boolean canGoRight()
	{
		return getNextAction() != null;
	}

	/**
	 * Works by index arithmetic on actionOrder: mail (3) gives timeline (4); location (5) steps to
	 * 6, past the end, so the result is null or, with ring, index 0, people. A null, empty or
	 * unknown action gives null.
	 */
	private String getNextAction(String sCurrentAction, boolean ring)
	{
		if (sCurrentAction == null) return null;
		if (sCurrentAction.length() == 0) return null;
		int i = actionOrder.indexOf(sCurrentAction);
		if (i < 0) return null;
		i++;
		if (i >= actionOrder.size())
		{
			if (ring)
			{
				return actionOrder.get(i - actionOrder.size());
			}
			else
			{
				return null;
			}
		}
		return actionOrder.get(i);
	}

	/**
	 * Mirror of getNextAction: chat (1) gives people (0); people steps to -1, so the result is
	 * null or, with ring, index 5, location.
	 */
	private String getPrevAction(String sCurrentAction, boolean ring)
	{
		if (sCurrentAction == null) return null;
		if (sCurrentAction.length() == 0) return null;
		int i = actionOrder.indexOf(sCurrentAction);
		if (i < 0) return null;
		i--;
		if (i < 0)
		{
			if (ring)
			{
				return actionOrder.get(i + actionOrder.size());
			}
			else
			{
				return null;
			}
		}
		return actionOrder.get(i);
	}

	/**
	 * Scans the pager's screens in array order, skipping null slots, and returns the first one
	 * whose boundButton equals sAction. A null array or no match gives null.
	 */
	private UCScreen reuse(String sAction, UCScreen[] prevLookAsides)
	{
		if (sAction == null) return null;
		if (sAction.length() == 0) return null;
		if (prevLookAsides != null && sAction != null && sAction.length() > 0)
		{
			for (int i = 0; i < prevLookAsides.length; i++)
			{
				if (prevLookAsides[i] == null) continue;
				if (sAction.equals(prevLookAsides[i].boundButton()))
				{
					return prevLookAsides[i];
				}
			}
		}
		return null;
	}

	/**
	 * Resolves an action in three tiers: a screen pulled from rt's stack by class, else one the
	 * pager already holds, else a new instance. Location resolves only when
	 * rt.umst.changeStatusAllowed and otherwise gives null. For timeline this activity is the
	 * matcher, and any candidate that fails ucScreenMatch is replaced by a new timeline, including
	 * null from both lookups. An unknown action gives null.
	 */
	private UCScreen getScreenForAction(String sAction)
	{
		if (sAction == null) return null;
		UCScreen sTarget = null;
		if ("location".equals(sAction))
		{
			if (rt.umst.changeStatusAllowed)
			{
				sTarget = rt.uiStackPullSingle(ScrNwLocation.class, null);
				if (sTarget == null)
				{
					sTarget = reuse(sAction, freeField.getScreens());
				}
				if (sTarget == null)
				{
					sTarget = new ScrNwLocationMain(rt);
				}
			}
		}
		else if ("timeline".equals(sAction))
		{
			sTarget = rt.uiStackPullSingle(ScrNwTimeline.class, this);
			if (sTarget == null)
			{
				sTarget = reuse(sAction, freeField.getScreens());
			}
			if (!ucScreenMatch(sTarget))
			{
				sTarget = new ScrNwTimeline(rt);
			}
		}
		else if ("people".equals(sAction))
		{
			sTarget = rt.uiStackPullSingle(ScrNwPeople.class, null);
			if (sTarget == null)
			{
				sTarget = reuse(sAction, freeField.getScreens());
			}
			if (sTarget == null)
			{
				sTarget = new ScrNwPeople(rt);
			}
		}
		else if ("call".equals(sAction))
		{
			sTarget = rt.uiStackPullSingle(ScrNwCalls.class, null);
			if (sTarget == null)
			{
				sTarget = reuse(sAction, freeField.getScreens());
			}
			if (sTarget == null)
			{
				sTarget = new ScrNwCalls(rt);
			}
		}
		else if ("mail".equals(sAction))
		{
			sTarget = rt.uiStackPullSingle(ScrNwMail.class, null);
			if (sTarget == null)
			{
				sTarget = reuse(sAction, freeField.getScreens());
			}
			if (sTarget == null)
			{
				sTarget = new ScrNwMail(rt);
			}
		}
		else if ("chat".equals(sAction))
		{
			sTarget = rt.uiStackPullSingle(ScrNwChats.class, null);
			if (sTarget == null)
			{
				sTarget = reuse(sAction, freeField.getScreens());
			}
			if (sTarget == null)
			{
				sTarget = new ScrNwChats(rt);
			}
		}
		return sTarget;
	}

	/**
	 * Button handler. When getScreenForAction yields a screen, rt.uiStackFallTo is tried first,
	 * and rt.uiStackPush runs only when that returns false. Of the six known actions, only
	 * location without change-status permission reaches the second half; there the location class
	 * is popped and a new location main screen is pushed.
	 */
	private void onAction(View v, String sAction)
	{
		if (sAction == null) return;
		UCScreen sTarget = getScreenForAction(sAction);
		if (sTarget != null)
		{
			if (rt.uiStackFallTo(sTarget)) return;
			rt.uiStackPush(sTarget);
			return;
		}

		sTarget = null;

		if ("location".equals(sAction))
		{
			rt.uiStackPop(ScrNwLocation.class, null);
			sTarget = new ScrNwLocationMain(rt);
		}
		else if ("timeline".equals(sAction))
		{
			sTarget = rt.uiStackPullSingle(ScrNwTimeline.class, this);
			if (sTarget == null)
			{
				sTarget = new ScrNwTimeline(rt);
			}
		}
		else if ("people".equals(sAction))
		{
			// For people the stack is searched by class with uiStackFallTo. When a screen is found
			// nothing is pushed, because sTarget is reset to null; otherwise a new people screen
			// is pushed at once.
			sTarget = rt.uiStackFallTo(ScrNwPeople.class, null);
			if (sTarget == null)
			{
				rt.uiStackPush(new ScrNwPeople(rt), false);
			}
			else
			{
				sTarget = null;
			}
		}
		else if ("call".equals(sAction))
		{
			sTarget = rt.uiStackPullSingle(ScrNwCalls.class, null);
			if (sTarget == null)
			{
				sTarget = new ScrNwCalls(rt);
			}
		}
		else if ("mail".equals(sAction))
		{
			sTarget = rt.uiStackPullSingle(ScrNwMail.class, null);
			if (sTarget == null)
			{
				sTarget = new ScrNwMail(rt);
			}
		}
		else if ("chat".equals(sAction))
		{
			sTarget = rt.uiStackPullSingle(ScrNwChats.class, null);
			if (sTarget == null)
			{
				sTarget = new ScrNwChats(rt);
			}
		}

		if (sTarget != null)
		{
			rt.uiStackPush(sTarget, false);
		}
	}

	/**
	 * Keeps the custom action-bar title text in step with the activity title; before onCreate
	 * finds textViewTitle, only the base title changes.
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
		if (textViewTitle != null)
		{
			textViewTitle.setText(title);
		}
	}

	/**
	 * Posts the location refresh to the UI thread, so it may be called from other threads;
	 * onResume calls it on every resume.
	 */
	public void setLocation()
	{
		if (runnableReflectLocation != null)
		{
			runOnUiThread(runnableReflectLocation);
		}
	}

	@Override
	public void setContentView(View view)
	{
		// Passing the same view again does nothing, so repeated setContentViewBound calls with the
		// shared mainField do not re-attach it.
		if (view == lastContentView) return;
		lastContentView = view;
		UcLog.i(strIdentity, "setContentView() " + view.toString());

		// A view that is still attached elsewhere is detached first, because the platform refuses
		// to add a view that has a parent. The exception thrown and caught here only writes the
		// caller's stack trace to the log.
		ViewParent oParent = view.getParent();
		if (oParent instanceof ViewGroup)
		{
			UcLog.w(strIdentity, "setContentView() Removing from current parent: " + oParent.toString());
			ViewGroup oGroup = (ViewGroup)oParent;
			oGroup.removeView(view);
			try
			{
				throw new Exception("Fake: Stack trace");
			}
			catch (Exception e)
			{
				UcLog.ex(e);
			}
		}
		super.setContentView(view);
	}

	/**
	 * True only when width exceeds height, height exceeds 320 dp and the API level is 13 or
	 * higher. At density 2, a 1280x720 px display gives 720 > 640, so true; at 1280x600 px, 600 is
	 * not above 640, so false.
	 */
	public boolean landscape()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		boolean bWidthGE = metrics.widthPixels > metrics.heightPixels;
		boolean bHeightGE = metrics.heightPixels > 320 * metrics.density;
		return bWidthGE && bHeightGE && (VersionVerification.apiLevel() >= 13);
	}

	public float density()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.density;
	}

	/**
	 * Screens call this to show their content. A null action shows the view directly, and so does
	 * a screen whose boundButton is null, which is also logged as an error. Otherwise the shared
	 * layout is built on first use and recharged around rt's top screen, except when targetScr is
	 * the screen the pager just pushed. Every path past the early returns then refreshes location,
	 * hides the keyboard, shows mainField, sets section visibility, highlights the current button
	 * and starts the timer once.
	 */
	public void setContentViewBound(UCScreen targetScr, View oContentView, String sAction)
	{
		if (targetScr == scrPushed)
		{
			scrPushed = null;
		}
		else
		{
			if (sAction == null)
			{
				setContentView(oContentView);
				return;
			}
			if (targetScr != null && targetScr.boundButton() == null)
			{
				UcLog.e(strIdentity, "setContentViewBound() bound value [" + sAction + "] is wrong for " + targetScr.toString());
				setContentView(oContentView);
				return;
			}

			if (mainField == null)
			{
				// Inflated only once, so the orientation chosen here stays for the life of this
				// layout; later configuration changes only refresh the metrics.
				mainField = (ViewGroup)LayoutInflater.from(this).inflate(landscape() ? R.layout.layout_main_h : R.layout.layout_main, null, false);

				unreadMessagesIndicator = mainField.findViewById(R.id.main_image_chat_unread);
				callmanIndicator = mainField.findViewById(R.id.main_image_callman);
				voicemailIndicator = mainField.findViewById(R.id.main_image_voicemail);

				// Every view returned for the "button" tag shares one listener. It reads the
				// action from the "act" tag, falls back to "action", and ignores views that have
				// neither.
				ArrayList<View> oButtons = Ui.getViewsByTag(mainField, "button");
				View.OnClickListener oOnClickListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String sAction = Ui.getTagValue(v, "act");
						if (sAction == null)
						{
							sAction = Ui.getTagValue(v, "action");
						}
						if (sAction != null)
						{
							ActivityMain.this.onAction(v, sAction);
						}
					}
				};
				for (int iButton = 0; iButton < oButtons.size(); iButton++)
				{
					oButtons.get(iButton).setOnClickListener(oOnClickListener);
				}
				ViewGroup freeFieldContainer = (ViewGroup)mainField.findViewById(R.id.free_field);
				// After each scroll, recharge with checkpush makes the new current screen rt's top
				// and rebuilds its neighbours, reusing the screens the pager holds.
				freeField = new ViewPager(this, new ViewPager.Callback()
				{
					@Override
					public void afterScroll(ViewPager caller, int iScreen, UCScreen currentScreen)
					{
						recharge(currentScreen, caller.getScreens(), true);
					}
				});
				freeFieldContainer.addView(freeField, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}

			// No pager screens are offered for reuse here, so the neighbours come from rt's stack
			// or are created.
			recharge(rt.uiStackPeek(), null, false);
		}

		// Runs inline instead of being posted through setLocation, so the location icons are
		// current before mainField is shown.
		runnableReflectLocation.run();

		UiRef.hideKeyboard(freeField);
		setContentView(mainField);

		// The chat section and its two separators follow rt.allowLantalk on every call, so a
		// change takes effect the next time any bound screen is shown.
		mainField.findViewById(R.id.main_section_chat)
			.setVisibility(rt.allowLantalk ? View.VISIBLE : View.GONE);
		mainField.findViewById(R.id.main_sep1_chat)
			.setVisibility(rt.allowLantalk ? View.VISIBLE : View.GONE);
		mainField.findViewById(R.id.main_sep2_chat)
			.setVisibility(rt.allowLantalk ? View.VISIBLE : View.GONE);

		// The location section shows only when status changes are allowed, matching
		// getScreenForAction, which resolves no location screen otherwise.
		Umst umst = rt != null ? rt.umst : null;
		boolean canChange = umst != null ? umst.changeStatusAllowed : false;

		mainField.findViewById(R.id.main_section_location)
			.setVisibility(canChange ? View.VISIBLE : View.GONE);
		mainField.findViewById(R.id.main_sep1_location)
			.setVisibility(canChange ? View.VISIBLE : View.GONE);
		mainField.findViewById(R.id.main_sep2_location)
			.setVisibility(canChange ? View.VISIBLE : View.GONE);

		// Highlights each button whose "act" tag equals sAction. The background is chosen from the
		// current landscape() result, which can differ from the variant picked at inflation.
		ArrayList<View> oButtons = Ui.getViewsByTag(mainField, "button");
		for (int iButton = 0; iButton < oButtons.size(); iButton++)
		{
			View oButton = oButtons.get(iButton);
			String sAct = Ui.getTagValue(oButton, "act");
			boolean bCurrent = sAction.equals(sAct);
			oButton.setBackgroundResource(bCurrent ? (landscape() ? R.drawable.background_title_gra_rev_h : R.drawable.background_title_gra_rev) : android.R.color.transparent);
		}

		// The timer starts once per start cycle, because onStop nulls timerTask and the next bound
		// view creates it again.
		if (timerTask == null)
		{
			timerTask = new Runnable()
			{
				@Override
				public void run()
				{
					timerTaskOdd = !timerTaskOdd;

					final Rt rt = ActivityMain.this.rt;
					if (rt == null) return;

					// Each indicator shows only in the on phase while its condition holds: unread
					// conversations, at least one call on rt.callman, or rt.newVoice above zero.
					// Visibility is written only when it changes.
					if (unreadMessagesIndicator != null)
					{
						final int iNewVis = timerTaskOdd && ConversationFactory.hasUnread(rt) ? View.VISIBLE : View.GONE;
						final int iOldVis = unreadMessagesIndicator.getVisibility();
						if (iOldVis != iNewVis)
						{
							unreadMessagesIndicator.setVisibility(iNewVis);
						}
					}

					if (callmanIndicator != null)
					{
						final int iNewVis = timerTaskOdd && rt.callman != null && rt.callman.callsGetCount() > 0 ? View.VISIBLE : View.GONE;
						final int iOldVis = callmanIndicator.getVisibility();
						if (iOldVis != iNewVis)
						{
							callmanIndicator.setVisibility(iNewVis);
						}
					}

					if (voicemailIndicator != null)
					{
						final int iNewVis = timerTaskOdd && rt.newVoice > 0 ? View.VISIBLE : View.GONE;
						final int iOldVis = voicemailIndicator.getVisibility();
						if (iOldVis != iNewVis)
						{
							voicemailIndicator.setVisibility(iNewVis);
						}
					}
				}
			};

			try
			{
				if (timer == null)
				{
					timer = new Timer();
				}
				// Ticks begin after 2000 ms and repeat every 900 ms. They run on the timer thread
				// and only post timerTask to the UI thread, skipping the post until the indicators
				// exist and rt and rt.callman are non-null.
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						if (unreadMessagesIndicator == null) return;
						final Rt rt = ActivityMain.this.rt;
						if (rt == null) return;
						if (rt.callman == null) return;
						runOnUiThread(timerTask);
					}
				}, 2000, 900);
			}
			catch (Exception e)
			{
				// A scheduling failure is logged, and the indicators are left without blinking.
				UcLog.ex(e);
			}
		}
	}

	private void fixFocus()
	{
		// Moves focus to the layout's dummy_focus view when one exists; this runs after the
		// service connects and on every resume.
		View v = findViewById(R.id.dummy_focus);
		if (v != null)
		{
			v.requestFocus();
		}
	}

	/**
	 * Gives the pager a left, center and right screen. With checkpush the center first becomes
	 * rt's top: it is pushed when rt.uiStackIndexOf reports it absent, otherwise rt falls to it,
	 * and it is remembered in scrPushed. Each neighbour is taken from the first match of
	 * rt.uiStackEnum, else from prevLookAsides, else from getScreenForAction.
	 */
	private void recharge(UCScreen screenBase, UCScreen[] prevLookAsides, boolean checkpush)
	{
		if (checkpush)
		{
			scrPushed = screenBase;
			if (rt.uiStackIndexOf(scrPushed) < 0)
			{
				rt.uiStackPush(scrPushed, true);
			}
			else
			{
				rt.uiStackFallTo(scrPushed);
			}
		}

		String sBoundBase = screenBase.boundButtonStripped();

		UCScreen left = null;
		UCScreen right = null;

		if (sBoundBase != null)
		{
			// There is no wrapping here: a center bound to people has no left neighbour and one
			// bound to location has no right one, so that pager slot stays null.
			String sActionLeft = getPrevAction(sBoundBase, false);
			String sActionRight = getNextAction(sBoundBase, false);

			if (sActionLeft != null)
			{
				List<UCScreen> resultEnum = rt.uiStackEnum(sActionLeft);
				left = resultEnum.size() > 0 ? resultEnum.get(0) : reuse(sActionLeft, prevLookAsides);
				if (left == null)
				{
					left = getScreenForAction(sActionLeft);
				}
			}

			if (sActionRight != null)
			{
				List<UCScreen> resultEnum = rt.uiStackEnum(sActionRight);
				right = resultEnum.size() > 0 ? resultEnum.get(0) : reuse(sActionRight, prevLookAsides);
				if (right == null)
				{
					right = getScreenForAction(sActionRight);
				}
			}
		}
		else
		{
			// For an unbound center, left is the entry at index size-2. Example stack [people
			// screen, unbound X]: left is the people screen, the nearest bound screen is people,
			// and the next action is chat. Chat differs from left's button people, so right is
			// resolved for chat.
			if (rt.uiStackSize() > 1)
			{
				left = rt.uiStackSwitchingToScreen(this, rt.uiStackSize() - 2);
			}
			String sActionRight = getNextAction();
			if (sActionRight != null && left != null && sActionRight.equals(left.boundButton()))
			{
				sActionRight = null;
			}
			else
			{
				if (sActionRight != null)
				{
					List<UCScreen> resultEnum = rt.uiStackEnum(sActionRight);
					right = resultEnum.size() > 0 ? resultEnum.get(0) : reuse(sActionRight, prevLookAsides);
					if (right == null)
					{
						right = getScreenForAction(sActionRight);
					}
				}
			}
		}

		freeField.recharge(left, screenBase, right);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Consumes the creator and name that acquireIdd registered for this id, removing both
		// under the lock, so a second call for the same id finds no creator and throws. A missing
		// creator, a creator that throws, or a null dialog each end in a RuntimeException whose
		// message starts with the registered name, or with an empty string when none is known.
		String sDialogTrivialText;
		IDialogCreator creator;
		synchronized(dialogWorksMutex)
		{
			Integer iddKey = id;
			creator = dialogCreators.remove(iddKey);
			sDialogTrivialText = dialogAnnotations.remove(iddKey);
		}
		if (sDialogTrivialText == null)
		{
			sDialogTrivialText = "";
		}
		UcLog.d(strIdentity, "onCreateDialog " + Integer.toString(id) + ": " + sDialogTrivialText);
		if (creator == null) throw new RuntimeException(sDialogTrivialText + "/No creator for id " + Integer.toString(id) + "; this:" + Integer.toHexString(hashCode()) + "; Rt.g:" + (rt.currentActivityGet() != null ? Integer.toHexString(rt.currentActivityGet().hashCode()) : "null"));
        Dialog dlg = null;
        try
        {
            dlg = creator.dialogCreatorCreate(id);
        }
        catch (Exception e)
        {
            throw new RuntimeException(sDialogTrivialText + " | " + e.toString());
        }
		if (dlg == null) throw new RuntimeException(sDialogTrivialText + " | No dialog created for id " + Integer.toString(id));
		return dlg;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The window feature must be requested before super.onCreate adds content. Logging is set
		// up next, the launch intent is logged and passed to onNewIntent, UncaughtExHandler.set
		// runs and the metrics are read, all before the custom title bar is wired.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		UcLog.init(this, "iLinkPro");
		UcLog.d(strIdentity, "onCreate");
		dumpIntent(strIdentity, getIntent());
		onNewIntent(getIntent());

        UncaughtExHandler.set(this);
        
		getMetrics();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_title_gra));

		getSupportActionBar().setCustomView(R.layout.layout_title_part);
		titlePart = getSupportActionBar().getCustomView();
		textViewTitle = (TextView)titlePart.findViewById(R.id.title_text);

		View backButton = titlePart.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		// Views tagged "menuButton" start hidden, but the menu button still gets its click
		// listener for onMenuPressed.
		Ui.setVisibilityByTag(titlePart, "menuButton", View.GONE);
		View menuButton = titlePart.findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onMenuPressed();
			}
		});
		// Showing only the custom view and zeroing the parent Toolbar's padding and content insets
		// lets the title part fill the full width of the bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		final Toolbar parent = (Toolbar)actionBar.getCustomView().getParent();
		parent.setPadding(0, 0, 0, 0);
		parent.setContentInsetsAbsolute(0, 0);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Also called from onCreate with the launch intent. Intents without data are ignored, and
		// Long.parseLong throws NumberFormatException when the last path segment is not a number.
		super.onNewIntent(intent);
		// A tapped search suggestion ends its data with the mailbox id; Rt opens that colleague's card.
		if (intent.getData() != null) startService(new Intent(intent.getAction(), null, this, Rt.class).putExtra(Rt.EXTRA_MBXID, Long.parseLong(intent.getData().getLastPathSegment())));
	}

	//
	// service handling
	//

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		UcLog.l(strIdentity, "onServiceConnected");
		// A binder of any other type is ignored. Otherwise the service is stored, its startOnBoot
		// flag is cleared, this activity is registered with currentActivitySet and ntfHide is
		// called, all before focus is moved.
		if (!(binder instanceof Rt.LocalBinder))
		{
			return;
		}
		rt = ((Rt.LocalBinder)binder).getService();
		rt.startOnBoot = false;
		rt.currentActivitySet(this);
		rt.ntfHide();

		fixFocus();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		UcLog.l(strIdentity, "onServiceDisconnected");
		// Handlers that test rt fall back to their default behaviour until the next bind.
		rt = null;
	}

	//
	// life cycle
	//

	@Override
	protected void onStart()
	{
		UcLog.l (strIdentity, "onStart");
	
		// Binds on every start with this as the connection. Binding is asynchronous, so rt stays
		// null until onServiceConnected runs.
		Rt.serviceBind(this, this);

		super.onStart();
		// Turns off the progress indicator requested in onCreate.
		ActivityMain.this.showBusy(false);
	}

	@Override
	protected void onRestart()
	{
		UcLog.l (strIdentity, "onRestart");

		super.onRestart();
	}

	@Override
	protected void onResume()
    {
		UcLog.l(strIdentity, "onResume");

		UCMobileRC.setLanguage(getResources());
		setLocation();

		// Play services are checked only on the first resume of this instance. When they are
		// unavailable, the library's error dialog is shown and canGooglePlay stays false.
		if (canGooglePlay == null)
		{
			int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
			canGooglePlay = availability == ConnectionResult.SUCCESS;
			if (!canGooglePlay)
			{
				GoogleApiAvailability.getInstance().getErrorDialog(this, availability, 0).show();
			}
		}

		// The flag is cleared before super.onResume, so isForeground is true for the rest of the
		// resume.
		_inBackground = false;
		super.onResume();

		// rt may still be null on the first resume, since the bind has not completed;
		// onServiceConnected calls ntfHide for that case.
		if (rt != null)
		{
			rt.ntfHide();
			rt.checkExternalActions();
		}

		fixFocus();

		// Refreshes the indicators at once instead of waiting for the next tick; after onStop,
		// timerTask is null until a bound view is shown again.
		if (timerTask != null)
		{
			timerTask.run();
		}
	}

	@Override
	protected void onPause()
	{
		UcLog.l (strIdentity, "onPause");

		_inBackground = true;

		if (rt != null)
		{
			rt.uiStackCheckAutoremove();
		}
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		UcLog.l(strIdentity, "onStop");

		// Stops the blinking and drops timerTask, then calls currentActivityReset on rt before
		// unbinding; onStart binds again.
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		timerTask = null;

		if (rt != null)
		{
			rt.currentActivityReset(this);
			rt = null;
		}

		unbindService(this);

		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		UcLog.l(strIdentity, "onDestroy");

		super.onDestroy();
	}

	//
	// inner properties
	//

	public View getTitlePart()
	{
		return titlePart;
	}

	/**
	 * Refreshes displayMetrics and the pixel size, then sends MessageNewMetrics through rt when it
	 * is bound. During onCreate rt is still null, so no message is sent then.
	 */
	private void getMetrics()
	{
		windowManager = getWindowManager();
		display = windowManager.getDefaultDisplay();

		display.getMetrics(displayMetrics);
		this.screenWidth = this.display.getWidth();
		this.screenHeight = this.display.getHeight();
		
		if (rt != null)
		{
			rt.uiStackSendMessage(new MessageNewMetrics());
		}
	}

	/**
	 * Logs the action, the data and each extra as [key]value. A null intent or absent extras end
	 * the dump early, and an exception while reading is logged instead of thrown.
	 */
	public static void dumpIntent(String strIdentity, Intent i)
	{
		try
		{
			if (i == null)
			{
				UcLog.i (strIdentity, "dumpIntent() intent == null");
				return;
			}
			UcLog.i (strIdentity, "dumpIntent() action: " + i.getAction());
			UcLog.i (strIdentity, "dumpIntent() data: " + i.getDataString());

			Bundle b = i.getExtras();
			if (b == null)
			{
				UcLog.i (strIdentity, "dumpIntent() bundle == null");
				return;
			}
			for (String key : b.keySet())
			{
				UcLog.i (strIdentity, "[" + key + "]" + b.get(key));
			}
		}
		catch (Exception e)
		{
			UcLog.e (strIdentity, e.toString());
		}
	}

	//
	// standard behavior
	//

	public void onMenuPressed()
	{
		openOptionsMenu();
	}

	@Override
	public void onBackPressed()
	{
		// rt.uiStackBackPressed gets the first chance. When it returns false, or there is no rt,
		// the task moves to the back instead of the activity finishing.
		if (rt == null || !rt.uiStackBackPressed())
		{
			moveTaskToBack(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is intercepted only while rt is set; without rt the key gets default handling.
		if (rt == null || keyCode != KeyEvent.KEYCODE_BACK)
		{
			return super.onKeyDown(keyCode, event);
		}
		else
		{
			onBackPressed();
			return true;
		}
	}

	//
	// context menu
	//

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (rt == null) return;

		// rt adds its entries after the base class has filled the menu.
		rt.uiStackContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (rt.uiStackContextMenuItem(item))
		{
			return true;
		}
		return super.onContextItemSelected(item);
	}

	//
	// option menu
	//

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returning false keeps the menu from showing while unbound or when rt says it cannot
		// show. Otherwise the menu is rebuilt on each preparation.
		if (rt == null || !rt.uiStackOptionMenuCanShow()) return(false);
		
		return onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (rt == null) return false;

		// Clearing first stops repeated preparations from duplicating items, and an empty result
		// gets one disabled placeholder item.
		menu.clear();
		rt.uiStackOptionMenu(menu);
		if (menu.size() == 0)
		{
			menu.add(rt.rc.str(R.string.IDS_NO_ACTIONS)).setEnabled(false);
		}

		// Items that have a numeric shortcut lose it; items without one are marked
		// SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW.
		for (int iMenuItem = 0; iMenuItem < menu.size(); iMenuItem++)
		{
			MenuItem menuItem = menu.getItem(iMenuItem);
			if (menuItem.getNumericShortcut() != '\0')
			{
				menuItem.setNumericShortcut('\0');
			}
			else
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home item is treated as a back press on rt's stack, without the moveTaskToBack
		// fallback that onBackPressed has.
		if (item.getItemId() == android.R.id.home)
		{
			rt.uiStackBackPressed();
			return true;
		}
		else if (rt.uiStackOptionMenuItem(item))
		{
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	public boolean isForeground()
	{
		// True only between onResume and onPause, since _inBackground starts true.
		return !_inBackground;
	}

	//
	// orientation behavior
	//

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		UcLog.l(strIdentity, "onConfigurationChanged");

		// When this callback runs, only the metrics are refreshed; the already inflated mainField
		// keeps its orientation variant.
		getMetrics();
	}

	//
	// saving & restoring instance state
	//

	@Override
	public void onSaveInstanceState(Bundle b)
	{
		super.onSaveInstanceState(b);
	}

	@Override
	public void onRestoreInstanceState(Bundle b)
	{
		UcLog.l(strIdentity, "onRestoreInstanceState");

		// Because the bundle is cleared first, the base class restores no saved state.
		b.clear();
		super.onRestoreInstanceState(b);
	}

	//
	// progress
	//

	public void showBusy(boolean bShow)
	{
		// Relies on the indeterminate progress window feature requested in onCreate.
		setProgressBarIndeterminateVisibility(bShow);
	}

	@Override
	public void onLowMemory()
	{
		UcLog.w(strIdentity, "MEMORY LOW!!!");
		// The log is flushed before Message.messageLowMemory is sent through rt, which happens
		// only when rt is bound.
		UcLog.flush();
		if (rt != null)
		{
			rt.uiStackSendMessage(Message.messageLowMemory);
		}
		super.onLowMemory();
	}

	//
	// runtime permissions handling
	//
	private Hashtable<Integer, App.IPermissionCallbackSimple> pendingPermissionRequests = new Hashtable<Integer, App.IPermissionCallbackSimple>();

	protected void runOnPermission(String permission, App.IPermissionCallbackSimple callback)
	{
		runOnPermissions(new String[] { permission}, callback);
	}

	/**
	 * A null callback makes this do nothing. When every permission is already granted, the
	 * callback runs at once with true; otherwise it is stored under a fresh request code from App
	 * and the permissions are requested, so the answer arrives in onRequestPermissionsResult.
	 */
	public void runOnPermissions(String[] permissions, App.IPermissionCallbackSimple callback)
	{
		if (callback == null) return;
		if (App.checkPermissionsGranted(this, permissions))
		{
			callback.onPermissionResult(true);
		}
		else
		{
			int requestCode = App.getPermissionRequestCode();
			synchronized (pendingPermissionRequests)
			{
				pendingPermissionRequests.put(requestCode, callback);
			}
			App.requestPermissions(this, permissions, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The handler looks up the callback stored under the request code and passes it true only
		// when App reports every result as granted.
		App.IPermissionRequest requestHandler = new App.IPermissionRequest()
		{
			@Override
			public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
			{
				App.IPermissionCallbackSimple pending = null;
				synchronized (pendingPermissionRequests)
				{
					pending = pendingPermissionRequests.get(requestCode);
				}
				if (pending != null)
				{
					pending.onPermissionResult(App.arePermissionResultsAllGranted(grantResults));
				}
			}
		};
		// App receives the handler with the raw results, and the base class is called afterwards.
		App.onRequestPermissionsResult(requestHandler, requestCode, permissions, grantResults);

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	//
	// supporting structures
	//
	public static class UiStackItem
	{
		public View view = null;
		/**
		 * heat is fixed at construction; the other fields start with no view, position -1, not
		 * invalid and no screen.
		 */
		public final int heat;
		public int stackPosition = -1;
		public boolean invalid = false;
		public UCScreen screen = null;

		public UiStackItem(int heat)
		{
			this.heat = heat;
		}
	}
}
