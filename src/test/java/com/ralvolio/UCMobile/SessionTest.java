package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.auth.sso.ActivityAuthSso;

import ucserver.UcServer;

public class SessionTest extends UcTestBase {

	@Test
	public void chooseLanguage() {
		launch();
		assertTrue(rt.uiStackPeek() instanceof ScrLanguage);
		click(findText("Deutsch"));
		assertTrue(rt.uiStackPeek() instanceof ScrStart);
		assertEquals("Deutsch", rt.rc.str(R.string.IDS_LANGNAME_NATIVE));
		findText("Postfach");
		findText("Anmelden");
		Cfg saved = new Cfg(app);
		saved.load();
		assertEquals(1, saved.langCurrent);
	}

	@Test
	public void logInWithMailboxAndPassword() {
		loginOk("100", "1234");
		assertTrue(rt.uiStackPeek() instanceof ScrMainMenu);
		assertEquals(1, server.sessionCount(5001));
	}

	/** The test is the browser: it opens the sign-in page, signs in there and hands the redirect back. */
	@Test
	public void logInWithSingleSignOn() throws Exception {
		// The app asks the server's host on the standard HTTPS port.
		server.stop();
		server = UcServer.start(0, UcServer.defaultDataFile(), 443);
		assertEquals(443, server.httpsPort());
		HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().getSocketFactory());
		launch();
		click(findText("English"));
		ScrStart.Ui ui = (ScrStart.Ui) rt.uiStackPeek().getView(activity);
		ui.editServer.setText("127.0.0.1");
		ui.editPort.setText(Integer.toString(server.port()));
		ui.spinnerAccounts.setSelection(1);
		idle();
		click(ui.btnLogin);

		Intent toAuth = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityAuthSso.class.getName(), toAuth.getComponent().getClassName());
		ActivityController<ActivityAuthSso> auth = Robolectric.buildActivity(ActivityAuthSso.class, toAuth).setup();
		Intent tab = shadowOf(auth.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tab.getAction());
		String page = tab.getData().toString();
		assertTrue(page, page.startsWith("https://127.0.0.1/ucsso/signin.aspx"));

		HttpsURLConnection get = (HttpsURLConnection) new URL(page).openConnection();
		String html = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<form"));
		HttpsURLConnection post = (HttpsURLConnection) new URL(page).openConnection();
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		try (OutputStream o = post.getOutputStream()) {
			o.write("mbx=100&pwd=1234".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, post.getResponseCode());
		String back = post.getHeaderField("Location");
		assertTrue(back, back.startsWith("ilinkpro://sso?"));
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));

		waitFor(() -> rt.loggedIn && rt.uiStackPeek() instanceof ScrMainMenu);
		assertEquals(1, server.sessionCount(5001));
		auth.pause().stop().destroy();
	}

	@Test
	public void wrongPasswordShowsErrorScreen() {
		login("100", "9999");
		waitFor(() -> rt.uiStackPeek() instanceof ScrStartErrBanner);
		findText(rt.rc.str(R.string.IDS_ERR_WRONGPASSWORD));
		assertEquals(0, server.sessionCount(5001));
	}

	/** The socket loop only polls, so a dropped session shows at the next heartbeat; the error screen then counts down and logs in again. */
	@Test
	public void reconnectAfterServerDropsSession() {
		ShadowAlarmManager.setAutoSchedule(true);
		loginOk("100", "1234");
		server.dropSessions(5001);
		waitWithClock(() -> rt.uiStackPeek() instanceof ScrStartErrBanner);
		waitWithClock(() -> rt.loggedIn && rt.uiStackPeek() instanceof ScrMainMenu);
		assertEquals(1, server.sessionCount(5001));
	}

	@Test
	public void changePasswordWhenServerDemandsIt() {
		login("103", "1234");
		waitFor(() -> rt.uiStackPeek() instanceof ScrStartPasswordChange && fields().size() == 1);
		onlyField().setText("5678");
		click(findText(rt.rc.str(R.string.IDS_MNU_LOGIN)));
		waitFor(() -> rt.loggedIn && rt.uiStackPeek() instanceof ScrMainMenu);
		assertEquals("5678", server.data().mailboxes.get(5004L).password);
		assertEquals(1, server.sessionCount(5004));
	}

	@Test
	public void logOut() {
		loginOk("100", "1234");
		menu(rt.rc.str(R.string.IDS_MNU_LOGOUT));
		waitFor(() -> rt.uiStackPeek() instanceof ScrStart && server.sessionCount(5001) == 0);
		Cfg saved = new Cfg(app);
		saved.load();
		assertTrue(!saved.loggedIn);
	}

	@Test
	public void settingsSavedAndReadBack() {
		loginOk("100", "1234");
		menu(rt.rc.str(R.string.IDS_SETTINGS));
		assertTrue(rt.uiStackPeek() instanceof ScrSettings);
		boolean startOnBoot = rt.cfg.startOnBoot;
		tap(findText(rt.rc.str(R.string.IDS_OPT_START_ON_BOOT)));
		click(findText(rt.rc.str(R.string.IDS_DIAL_OPTIONS)));
		assertTrue(rt.uiStackPeek() instanceof ScrSettingsDial);
		tap(findText(rt.rc.str(R.string.ANDROID_STR_SPECIFY)));
		EditText manual = withHint(rt.rc.str(R.string.IDS_PHONENUMBER));
		manual.setText("");
		for (char c : "5550100".toCharArray()) {
			manual.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + c - '0'));
			manual.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + c - '0'));
		}
		idle();
		activity.onBackPressed();
		idle();
		assertTrue(String.valueOf(rt.uiStackEnum(null)), rt.uiStackPeek() instanceof ScrSettings);
		activity.onBackPressed();
		idle();
		assertTrue(String.valueOf(rt.uiStackEnum(null)), rt.uiStackPeek() instanceof ScrMainMenu);
		Cfg saved = new Cfg(app);
		saved.load();
		assertEquals(!startOnBoot, saved.startOnBoot);
		assertEquals(1, saved.callBackKind);
		assertEquals("5550100", saved.callBackSpecified);
	}

	/** Back tapped in the title before the service has bound (only visible() runs the looper that binds it): the task goes to the background. */
	@Test
	public void backBeforeServiceBound() {
		controller = buildActivity().create().start().postCreate(null).resume();
		activity = controller.get();
		assertTrue(activity.rt == null);
		assertTrue(activity.getTitlePart().findViewById(R.id.back_button).performClick());
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	/** The on-screen keyboard sets the text without key events; the number is saved all the same. */
	@Test
	public void callBackNumberFromOnScreenKeyboardSaved() {
		loginOk("100", "1234");
		menu(rt.rc.str(R.string.IDS_SETTINGS));
		click(findText(rt.rc.str(R.string.IDS_DIAL_OPTIONS)));
		tap(findText(rt.rc.str(R.string.ANDROID_STR_SPECIFY)));
		withHint(rt.rc.str(R.string.IDS_PHONENUMBER)).setText("5550100");
		idle();
		activity.onBackPressed();
		idle();
		activity.onBackPressed();
		idle();
		assertTrue(String.valueOf(rt.uiStackEnum(null)), rt.uiStackPeek() instanceof ScrMainMenu);
		Cfg saved = new Cfg(app);
		saved.load();
		assertEquals("5550100", saved.callBackSpecified);
	}

	/** With the account fully set up the start screen shows it as summary lines; Change brings back the editors. */
	@Test
	public void configuredAccountShownAsSummary() {
		loginOk("100", "1234");
		menu(rt.rc.str(R.string.IDS_MNU_LOGOUT));
		waitFor(() -> rt.uiStackPeek() instanceof ScrStart);
		findText("127.0.0.1:" + server.port());
		menu(rt.rc.str(R.string.IDS_CHANGE));
		ScrStart.Ui ui = (ScrStart.Ui) rt.uiStackPeek().getView(activity);
		assertTrue(ui.editServer.isShown());
		assertEquals("127.0.0.1", ui.editServer.getText().toString());
	}

	/** Destroys the activity and the service, as a dying process does; @After has nothing left to stop. */
	private void destroyActivityAndService() {
		controller.pause().stop().destroy();
		controller = null;
		service.destroy();
		service = null;
	}

	/** The session's socket reports its end after the service is gone; the removed status icon stays removed. */
	@Test
	public void destroyedServiceKeepsIconRemoved() {
		loginOk("100", "1234");
		destroyActivityAndService();
		waitFor(() -> rt.umst == null);
		assertTrue("icon shown again", shadowOf(rt).isForegroundStopped());
	}

	@Test
	public void aboutShowsVersion() {
		launch();
		click(findText("English"));
		menu(rt.rc.str(R.string.IDS_MNU_ABOUT));
		assertTrue(rt.uiStackPeek() instanceof ScrAbout);
		findText(rt.appVersion());
	}

	@Test
	public void sendLogs() {
		launch();
		click(findText("English"));
		menu(rt.rc.str(R.string.IDS_SETTINGS));
		click(findText(rt.rc.str(R.string.STR_SEND_LOGS)));
		Intent[] chooser = new Intent[1];
		waitFor(() -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(String.valueOf(report), report != null && report.toString().startsWith("content://"));
	}

	/** A process killed while logged in: unlocking the screen (or a boot) restarts the service, which logs in again. */
	@Test
	public void restartAfterProcessDeath() {
		loginOk("100", "1234");
		destroyActivityAndService();
		waitFor(() -> server.sessionCount(5001) == 0);
		shadowOf(app).clearStartedServices();
		new BroadcastReceiverMisc().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(Rt.ACT_RESTART, restart.getAction());
		new BroadcastReceiverMisc().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(Rt.ACT_START_ON_BOOT, shadowOf(app).getNextStartedService().getAction());
		service = Robolectric.buildService(Rt.class, restart).create().startCommand(0, 1);
		rt = service.get();
		waitFor(() -> rt.loggedIn);
		assertEquals(1, server.sessionCount(5001));
	}

	/** A tap on a check box or radio button, which has no click listener of its own. */
	private void tap(View v) {
		v.performClick();
		idle();
	}

	/** The one text field shown under the activity's content. */
	private EditText onlyField() {
		List<EditText> found = fields();
		assertEquals(String.valueOf(found), 1, found.size());
		return found.get(0);
	}

	private EditText withHint(String hint) {
		for (EditText e : fields()) if (hint.equals(String.valueOf(e.getHint()))) return e;
		throw new AssertionError("no field " + hint);
	}

	private List<EditText> fields() {
		List<EditText> found = new ArrayList<EditText>();
		collect(activity.getWindow().getDecorView(), found);
		return found;
	}

	private static void collect(View v, List<EditText> found) {
		if (v instanceof EditText && v.isShown()) found.add((EditText) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
		}
	}

	/** Opens the options menu of the screen on top and taps the item with the title. */
	private void menu(String title) {
		RoboMenu m = new RoboMenu(activity);
		assertTrue(activity.onPrepareOptionsMenu(m));
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) {
				((RoboMenuItem) item).click();
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Like waitFor, but lets the device clock run ahead, so heartbeats and alarms come due. */
	private void waitWithClock(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			// Robolectric runs RTC alarms on the boot clock, so they never come due; fire them as the clock passes.
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
				if (a.getType() == AlarmManager.RTC_WAKEUP) alarms.fireAlarm(a);
			}
			try { Thread.sleep(200); } catch (InterruptedException e) { throw new RuntimeException(e); }
			idle();
		}
	}
}
