package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.time.Duration;

import com.jaltatia.ilinkpro.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import ucserver.UcData;

@Config(shadows = WidgetTest.HostAppliesOnItsThread.class)
public class WidgetTest extends UcTestBase {

	/** The home screen applies a widget's views on its own main thread; Robolectric applies them on the caller's. */
	@Implements(AppWidgetManager.class)
	public static class HostAppliesOnItsThread extends ShadowAppWidgetManager {
		@Implementation
		@Override
		protected void updateAppWidget(int appWidgetId, RemoteViews views) {
			if (Looper.myLooper() == Looper.getMainLooper()) super.updateAppWidget(appWidgetId, views);
			else new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(appWidgetId, views));
		}
	}

	/** Each test is a new process: the widgets' static throttle stamps, last drawn values and alarm stamp start empty. */
	@Before
	public void newProcess() {
		ReflectionHelpers.setStaticField(UCAppWidgetUpdateService.class, "delayedTillLightUpdate", 0L);
		ReflectionHelpers.setStaticField(UCAppWidgetUpdateService.class, "delayedTillHeavyUpdate", 0L);
		ReflectionHelpers.setStaticField(BroadcastReceiverWidget.class, "xLastUpdate", 0L);
		ReflectionHelpers.setStaticField(BroadcastReceiverWidget.class, "nextScheduled", 0L);
	}

	/** Three colleagues beyond the seed data; five mailboxes are switched onto the widgets, then the app is closed. */
	private void widgetColleaguesThenCloseApp() {
		addColleagues(5101, 5102, 5103);
		loginOk("100", "1234");
		for (long id : new long[] {5002, 5003, 5101, 5102, 5103}) rt.cfg.mailboxSwitchWidget(id);
		rt.cfg.save();
		closeApp();
	}

	/** Widgets placed on the home screen and their three colleagues beyond the seed data; the large one pages. */
	@Test
	public void statusWidgetsShowLocationAndColleaguesFromOwnSession() {
		widgetColleaguesThenCloseApp();

		int large = place(UCAppWidgetProviderLarge.class, R.xml.widget_large);
		int small = place(UCAppWidgetProviderSmall.class, R.xml.widget_small);
		runStartedServices();
		waitFor(() -> text(small, R.id.labelStatus).contains("In office") && text(large, R.id.labelStatus).contains("In office"));
		assertEquals("Bob Brown", text(large, R.id.mailbox1txt));
		assertEquals("Colleague 5102", text(large, R.id.mailbox4txt));
		assertNull(Rt.rt);

		click(widget(large).findViewById(R.id.buttonNext));
		assertEquals("Colleague 5103", text(large, R.id.mailbox1txt));
		assertEquals("", text(large, R.id.mailbox2txt));
		click(widget(large).findViewById(R.id.buttonPrev));
		assertEquals("Bob Brown", text(large, R.id.mailbox1txt));
	}

	/** A large widget placed after the last full update is drawn from it; after a process restart the page buttons still page. */
	@Test
	public void laterWidgetIsDrawnAndPagesAfterRestart() {
		widgetColleaguesThenCloseApp();
		int first = place(UCAppWidgetProviderLarge.class, R.xml.widget_large);
		runStartedServices();
		waitFor(() -> text(first, R.id.mailbox1txt).equals("Bob Brown"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // past the 4 s between two updates, within the 40 s between two logins
		int later = place(UCAppWidgetProviderLarge.class, R.xml.widget_large);
		runStartedServices();
		waitFor(() -> text(later, R.id.mailbox1txt).equals("Bob Brown"));

		ReflectionHelpers.setStaticField(BroadcastReceiverWidget.class, "xLastUpdate", 0L); // a new process
		click(widget(later).findViewById(R.id.buttonNext));
		assertEquals("Colleague 5103", text(later, R.id.mailbox1txt));
	}

	/** The resizable widget lists the colleagues from the running app's data; its refresh button shows a new pick. */
	@Test
	public void resizableWidgetShowsAppDataAndRefreshes() {
		loginOk("100", "1234");
		rt.cfg.mailboxSwitchWidget(5002);
		int resize = place(UCAppWidgetProviderResize.class, R.xml.widget_resize);
		runStartedServices();
		waitFor(() -> text(resize, R.id.labelStatus).contains("In office"));
		assertEquals("[Bob Brown]", listed(resize));

		rt.cfg.mailboxSwitchWidget(5003);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // past the 4 s between two updates
		click(widget(resize).findViewById(R.id.actionRefresh));
		runStartedServices();
		waitFor(() -> listed(resize).equals("[Bob Brown, Carol Clark]"));
	}

	/** A small widget shows "In office" after the app is closed; then I am moved home on the server. */
	private int smallWidgetThenMovedHome() {
		loginOk("100", "1234");
		closeApp();
		int small = place(UCAppWidgetProviderSmall.class, R.xml.widget_small);
		runStartedServices();
		waitFor(() -> text(small, R.id.labelStatus).contains("In office"));

		server.data().setLocation(server.data().mailboxes.get(5001L), 13);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41)); // past the 40 s between two logins
		return small;
	}

	/** Unlocking the phone refreshes a placed widget from its own session: it shows my new location. */
	@Test
	public void unlockRefreshesWidgets() {
		int small = smallWidgetThenMovedHome();
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		runStartedServices();
		waitFor(() -> text(small, R.id.labelStatus).contains("Home"));
	}

	/** The widgets' ten-minute alarm refreshes them the same way. */
	@Test
	public void periodicAlarmRefreshesWidgets() {
		int small = smallWidgetThenMovedHome();
		fireAlarm(BroadcastReceiverWidget.ACT_WIDGET_SCHEDULER);
		runStartedServices();
		waitFor(() -> text(small, R.id.labelStatus).contains("Home"));
	}

	/** The dial, chat, location and mailbox buttons reach Rt, and the main menu opens their screens. */
	@Test
	public void widgetButtonsOpenDialerChatLocationAndContact() {
		loginOk("100", "1234");
		rt.cfg.mailboxSwitchWidget(5002);
		int large = place(UCAppWidgetProviderLarge.class, R.xml.widget_large);
		runStartedServices();
		waitFor(() -> text(large, R.id.mailbox1txt).equals("Bob Brown"));

		int[] buttons = {R.id.actionDial, R.id.actionLantalk, R.id.actionLocation, R.id.mailbox1};
		Class<?>[] screens = {ScrDial.class, MbxSearch.class, com.ralvolio.UCMobile.screens.ScrNwLocationMain.class, com.ralvolio.UCMobile.screens.ScrNwMailbox.class};
		for (int i = 0; i < buttons.length; i++) {
			click(widget(large).findViewById(buttons[i]));
			runStartedServices();
			assertEquals(screens[i], rt.uiStackPeek().getClass());
			activity.onBackPressed();
			idle();
			assertTrue(rt.uiStackPeek() instanceof ScrMainMenu);
		}
	}

	/** A colleague tapped while the app is closed: the system starts Rt with the tap, it logs in and opens the card. */
	@Test
	public void widgetColleagueOpensCardAfterColdStart() {
		loginOk("100", "1234");
		rt.cfg.mailboxSwitchWidget(5002);
		rt.cfg.save();
		closeApp();
		int large = place(UCAppWidgetProviderLarge.class, R.xml.widget_large);
		runStartedServices();
		waitFor(() -> text(large, R.id.mailbox1txt).equals("Bob Brown"));

		click(widget(large).findViewById(R.id.mailbox1));
		Intent tap = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(Rt.class, tap).create();
		rt = service.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Rt.class), rt.onBind(tap));
		service.startCommand(0, 1);
		controller = Robolectric.buildActivity(ActivityMain.class, shadowOf(app).getNextStartedActivity()).setup().visible();
		activity = controller.get();
		waitFor(() -> rt.initialized);
		assertEquals(com.ralvolio.UCMobile.screens.ScrNwMailbox.class, rt.uiStackPeek().getClass());
		findText("Bob Brown");
	}

	/** The "?" button opens the help on choosing the widget's colleagues. */
	@Test
	public void helpButtonOpensWidgetHelp() {
		loginOk("100", "1234");
		int large = place(UCAppWidgetProviderLarge.class, R.xml.widget_large);
		runStartedServices();
		waitFor(() -> text(large, R.id.labelStatus).contains("In office"));

		click(widget(large).findViewById(R.id.buttonMailboxesHelp));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityWidgetContactsHelp.class.getName(), started.getComponent().getClassName());
		ActivityWidgetContactsHelp help = Robolectric.buildActivity(ActivityWidgetContactsHelp.class, started).setup().get();
		View shown = help.getWindow().getDecorView();
		assertTrue(containsText(shown, "The widget shows the mailboxes selected here"));
	}

	/** Configured from ScrLocation, the widget then sets that location through its own session and turns on. */
	@Test
	public void setLocationWidgetConfiguredAndUsed() {
		loginOk("100", "1234");
		int w = place(UCAppWidgetProviderSetLoc.class, R.xml.widget_setloc);
		runStartedServices();
		waitFor(() -> rt.locations.size() > 0 && widget(w) != null && widget(w).findViewById(R.id.outer_view).hasOnClickListeners());
		click(widget(w).findViewById(R.id.outer_view));
		runStartedServices();
		assertTrue(rt.uiStackPeek() instanceof ScrLocation);
		tapRow("Home");
		tapRow(rt.rc.str(R.string.IDS_LOC_UNTILCHANGE));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Home", text(w, R.id.labelDesc));
		assertEquals(R.drawable.wid_setloc_off, background(w));

		closeApp();
		click(widget(w).findViewById(R.id.outer_view));
		runStartedServices();
		waitFor(() -> background(w) == R.drawable.wid_setloc_on);
		assertEquals(13, server.currentLocationId(5001));

		// Moved back to the office elsewhere: the widget's own alarm turns it off.
		server.data().setLocation(server.data().mailboxes.get(5001L), 11);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41)); // past the 40 s between two logins
		fireAlarm(BroadcastReceiverWidget.ACT_WIDGET_SCHEDULER_SETLOC);
		runStartedServices();
		waitFor(() -> background(w) == R.drawable.wid_setloc_off);
	}

	/** A wrong password turns the widgets off until a good login in the app. */
	@Test
	public void wrongPasswordTurnsWidgetsOffUntilGoodLogin() {
		loginOk("100", "1234");
		closeApp();
		server.data().mailboxes.get(5001L).password = "4321";
		int w = place(UCAppWidgetProviderSetLoc.class, R.xml.widget_setloc);
		runStartedServices();
		waitFor(() -> UCWidgetService.getCfg(app).widgetDisabled);
		assertEquals(R.drawable.wid_setloc_off, background(w));
		int large = place(UCAppWidgetProviderLarge.class, R.xml.widget_large);
		runStartedServices();
		waitFor(() -> text(large, R.id.labelNotConfigured).equals("Wrong mailbox or password"));

		server.data().mailboxes.get(5001L).password = "1234";
		launch();
		waitFor(() -> rt.initialized);
		assertTrue(!rt.cfg.widgetDisabled);
		runStartedServices();
		waitFor(() -> text(large, R.id.labelStatus).contains("In office"));
	}

	// ---- the home screen's part

	private int lastWidgetId;

	private AppWidgetManager manager() {
		return AppWidgetManager.getInstance(app);
	}

	/** Places a widget as the launcher does: the provider's meta-data names its initial layout. */
	private int place(Class<? extends AppWidgetProvider> provider, int infoXml) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		try (XmlResourceParser p = app.getResources().getXml(infoXml)) {
			while (p.next() != XmlResourceParser.START_TAG) { }
			info.initialLayout = p.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ShadowAppWidgetManager shadow = shadowOf(manager());
		shadow.addInstalledProvider(info);
		int id = ++lastWidgetId;
		shadow.bindAppWidgetId(id, info.provider);
		try {
			provider.getDeclaredConstructor().newInstance().onUpdate(app, manager(), new int[] {id});
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		return id;
	}

	/** The system's delivery of the app's alarm with this action. */
	private void fireAlarm(String action) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				alarms.fireAlarm(a);
				idle();
				return;
			}
		}
		throw new AssertionError("no alarm " + action);
	}

	/** Starts the services the app asked for, as the system does. */
	private void runStartedServices() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			String cls = i.getComponent().getClassName();
			if (cls.equals(Rt.class.getName())) {
				if (rt != null) rt.onStartCommand(i, 0, 1);
			} else if (cls.equals(UCAppWidgetUpdateService.class.getName())) {
				Robolectric.buildService(UCAppWidgetUpdateService.class, i).create().startCommand(0, 1);
			} else if (cls.equals(UCAppWidgetSetLocService.class.getName())) {
				Robolectric.buildService(UCAppWidgetSetLocService.class, i).create().startCommand(0, 1);
			}
			idle();
		}
	}

	/** The rows the home screen gets for the widget's list from the app's RemoteViewsService. */
	private String listed(int id) {
		Intent bind = new Intent(app, UCAppWidgetRemoteViewService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(UCAppWidgetRemoteViewService.class, bind).create().get().onGetViewFactory(bind);
		f.onDataSetChanged();
		java.util.List<String> rows = new java.util.ArrayList<>();
		for (int i = 0; i < f.getCount(); i++) {
			rows.add(((TextView) f.getViewAt(i).apply(app, null).findViewById(R.id.mailboxTxt)).getText().toString());
		}
		return rows.toString();
	}

	/** A tap on the row of the screen's list that shows the text. */
	private void tapRow(String text) {
		ListView list = (ListView) rt.uiStackPeek().getView(activity);
		String seen = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row instanceof LinearLayoutCell && ((LinearLayoutCell) row).textview != null) seen += "|" + ((LinearLayoutCell) row).textview.getText();
			if (row instanceof LinearLayoutCell && ((LinearLayoutCell) row).textview != null && text.equals(((LinearLayoutCell) row).textview.getText().toString())) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + seen);
	}

	private int background(int id) {
		ImageView v = (ImageView) widget(id).findViewById(R.id.backgroundImage);
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static boolean containsText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (containsText(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	private View widget(int id) {
		return shadowOf(manager()).getViewFor(id);
	}

	private String text(int id, int viewId) {
		View w = widget(id);
		return w == null ? "" : ((TextView) w.findViewById(viewId)).getText().toString();
	}

	private void closeApp() {
		controller.pause().stop().destroy();
		service.destroy();
		controller = null;
		service = null;
		rt = null;
		idle();
	}

	private void addColleagues(long... ids) {
		UcData d = server.data();
		for (long id : ids) {
			UcData.Mailbox m = new UcData.Mailbox();
			m.id = id;
			m.number = Long.toString(id);
			m.first = "Colleague";
			m.last = Long.toString(id);
			m.password = "1234";
			m.departId = 2;
			d.mailboxes.put(id, m);
			d.setLocation(m, 11);
			d.groups.get(31L).members.add(id);
		}
	}
}
