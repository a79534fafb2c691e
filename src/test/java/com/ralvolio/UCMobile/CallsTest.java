/*
 * Drives the app end to end under Robolectric for calls. Each test logs in, moves through tabs,
 * lists, dialogs and menus as a user would, and checks the outcome in the test server's records
 * (history, active calls, phone status) and in rt's state. A second user is played through
 * peerLogin and peerSend, whose commands such as CALL and HANGUP make the server report calls to
 * the app. The helpers find rows by their shown text, tap them through the list's item click and
 * pick menu items and dialog buttons by resolved strings. Since the app answers asynchronously,
 * the tests wait on conditions with waitFor.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.screens.ScrNwCall;
import com.ralvolio.UCMobile.screens.ScrNwCalls;
import com.ralvolio.UCMobile.screens.ScrNwGroup;
import com.ralvolio.UCMobile.screens.ScrNwMail;
import com.ralvolio.UCMobile.screens.ScrNwMailbox;
import com.ralvolio.UCMobile.screens.ScrNwSmartCall;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ucserver.UcData.CallRecord;

public class CallsTest extends UcTestBase {
	/** The last row of a list on screen that shows the text; a row whose text is exactly the text comes first. */
	private View row(View v, String text) {
		// Two passes over the rows, each from the last child back: the first accepts only an exact
		// text match and the second any contained match through findIn. With rows showing "101"
		// and "Bob 101", the text "101" picks the first row even when the second one is lower.
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = list.getChildCount() - 1; i >= 0; i--) if (exact(list.getChildAt(i), text) != null) return list.getChildAt(i);
			for (int i = list.getChildCount() - 1; i >= 0; i--) if (findIn(list.getChildAt(i), text) != null) return list.getChildAt(i);
		} else if (v instanceof ViewGroup) {
			// Outside lists the search goes depth first, and the first child subtree that holds a
			// matching row wins.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = row(((ViewGroup) v).getChildAt(i), text);
				if (r != null) return r;
			}
		}
		return null;
	}

	/** The view under v whose whole text, less surrounding blanks, is the text. */
	private static View exact(View v, String text) {
		// The text is trimmed, so a view showing " 101 " still matches "101".
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = exact(((ViewGroup) v).getChildAt(i), text);
				if (r != null) return r;
			}
		}
		return null;
	}

	private boolean hasRow(String text) {
		return row(topView(), text) != null;
	}

	/** Taps the list row that shows the text, as a finger on it would. */
	private void tapRow(String text) {
		// Idling for 100 ms first lets posted and briefly delayed work, such as a pager settling,
		// finish before the row is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View v = row(topView(), text);
		assertTrue("no row shows " + text, v != null);
		// row returns a direct child of an AdapterView, so its parent is that list.
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int pos = list.getPositionForView(v);
		// performItemClick returns true only when an item click listener handled the tap, so this
		// also asserts that the list has one.
		assertTrue(list.performItemClick(v, pos, list.getItemIdAtPosition(pos)));
		idle();
	}

	private EditText searchField() {
		ViewGroup search = (ViewGroup) topView().findViewById(R.id.search_section);
		// The first EditText among the direct children of search_section; without one the test
		// fails with an AssertionError.
		for (int i = 0; i < search.getChildCount(); i++) if (search.getChildAt(i) instanceof EditText) return (EditText) search.getChildAt(i);
		throw new AssertionError("no search field");
	}

	private CallRecord lastCall(long mbxId) {
		List<CallRecord> h = server.history(mbxId);
		// The newest record is the last one in the list; an empty history throws here.
		return h.get(h.size() - 1);
	}

	/** Alice logged in, as far as her current location: the last answer of the start-up. */
	private void aliceIn() {
		loginOk("100", "1234");
		waitFor(() -> rt.currentLocation != null);
	}

	/** In the open "Dial from" dialog: the route's radio, then Dial. */
	private void dialFrom(String route) {
		// The dial-from dialog must be on top of the stack before its route radio and Dial button
		// are searched.
		waitFor(() -> rt.uiStackPeek() instanceof Dialer.DialogFrom);
		exact(topView(), route).performClick();
		click(exact(topView(), rt.rc.str(R.string.IDS_DIAL)));
	}

	/** The first shown view of the class under v. */
	private static <T extends View> T first(View v, Class<T> c) {
		// Hidden views are skipped, so this returns the field the user can actually see.
		if (c.isInstance(v) && v.isShown()) return c.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T r = first(((ViewGroup) v).getChildAt(i), c);
				if (r != null) return r;
			}
		}
		return null;
	}

	/** Types into a field key by key, as the on-screen keyboard does. */
	private void type(EditText field, String text) {
		field.requestFocus();
		for (char c : text.toCharArray()) {
			// Only digit characters map correctly: '5' gives KEYCODE_0 + 5, which is KEYCODE_5.
			int code = KeyEvent.KEYCODE_0 + (c - '0');
			// Both a down and an up event are sent so the field sees a complete key press.
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		idle();
	}

	/** Bob rings Alice, who is logged in here; gives Alice's ringing call. */
	private CallMan.Call ringFromBob() throws IOException {
		peerLogin();
		aliceIn();
		// The peer calls number 100, the login that aliceIn uses, so the app receives the call as
		// incoming.
		peerSend("<CMD>CALL</CMD><MBXID>5002</MBXID><NUM>100</NUM><DESTEXTTYPE>8</DESTEXTTYPE>");
		// A single ringing call is expected before it is returned as element 0.
		waitFor(() -> rt.callman.callsBrunch().size() == 1);
		return (CallMan.Call) rt.callman.callsBrunch().get(0);
	}

	/** Opens the old call manager from the main menu's call row; returns its action buttons. */
	private CallUiSatellite oldCallManager() {
		waitFor(() -> hasRow(rt.rc.str(R.string.IDS_CALL_WITH)));
		tapRow(rt.rc.str(R.string.IDS_CALL_WITH));
		assertTrue(rt.uiStackPeek() instanceof ScrCallMan);
		// The satellite holds the old call manager's action buttons, such as buttonDefault and
		// buttonMore.
		return ((ScrCallMan.Ui) rt.uiStackPeek().getView(activity)).satellite;
	}

	/** Taps an action of the call on screen, and the phone to use when it asks for one. */
	private void act(int action, String phone) {
		tapRow(rt.rc.str(action));
		// Some actions ask which phone to use; the phone row is tapped only when one is given.
		if (phone != null) tapRow(phone);
	}

	/** Clicks the button of the open dialog that shows the text. */
	private void dialogButton(String text) {
		// Only the most recent dialog is searched, so a dialog opened by the previous click is the
		// one found.
		View b = exact(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		assertTrue("no button " + text, b != null);
		click(b);
	}

	/** Picks an item of the options menu as the user does, once the screen offers it. */
	private void menu(int title) {
		// A one-element array lets the lambda record the item it finds.
		RoboMenuItem[] item = new RoboMenuItem[1];
		waitFor(() -> {
			// A fresh menu is built on each poll because the screen may add its items only later;
			// the last item whose title matches wins.
			RoboMenu m = new RoboMenu(activity);
			rt.uiStackOptionMenu(m);
			for (int i = 0; i < m.size(); i++) {
				if (m.getItem(i).getTitle().toString().equals(rt.rc.str(title))) item[0] = (RoboMenuItem) m.getItem(i);
			}
			return item[0] != null;
		});
		item[0].click();
		idle();
	}

	private boolean hasCallWith(String name) {
		for (Object c : rt.callman.callsBrunch()) if (((CallMan.Call) c).remoteName.equals(name)) return true;
		return false;
	}

	/** The handset's contacts, as the system's contacts provider gives them: Eve with one mobile number. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static and counted across tests, so tests that check it reset it first.
		 */
		static int queries;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			queries++;
			MatrixCursor c = new MatrixCursor(projection);
			// Paths starting with /contacts get one contact row (id and name), and every other URI
			// gets one phone row (id, number and mobile type). The caller's projection must have
			// as many columns as the row has values, or MatrixCursor rejects the row.
			if (uri.getPath().startsWith("/contacts")) c.addRow(new Object[] { 1L, "Eve Evans" });
			else c.addRow(new Object[] { 10L, "5552223333", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE });
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void dialTypedNumberMailboxAndRecent() {
		aliceIn();
		tab("call");
		assertTrue(rt.uiStackPeek() instanceof ScrNwCalls);
		// Typing into the search field lists the number as a dialable row.
		searchField().setText("5551234567");
		waitFor(() -> hasRow("5551234567"));
		tapRow("5551234567");
		dialFrom(rt.rc.str(R.string.ANDROID_STR_USE_CURRENT_EXT));
		waitFor(() -> server.activeCalls() == 1 && rt.callman.callsBrunch().size() == 1);
		assertEquals("5551234567", lastCall(5001).number);

		searchField().setText("101");
		waitFor(() -> hasRow("Bob Brown"));
		tapRow("Bob Brown");
		dialFrom(rt.rc.str(R.string.ANDROID_STR_USE_CURRENT_EXT));
		waitFor(() -> lastCall(5001).number.equals("101"));

		// An empty search lists the recent entries, so tapping the number dials it again from the
		// first call.
		searchField().setText("");
		tapRow("5551234567");
		dialFrom(rt.rc.str(R.string.ANDROID_STR_USE_CURRENT_EXT));
		// The history count of 6 is three earlier records plus the three dials: one dial elsewhere
		// takes it to 4.
		waitFor(() -> server.history(5001).size() == 6);
		assertEquals("5551234567", lastCall(5001).number);
	}

	@Test
	public void recentShortNumberIsNoDirectCall() {
		// With telephony reported, a handset call could be offered; the assertion below checks
		// that it is not offered for the internal number.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		aliceIn();
		tab("call");
		searchField().setText("2000");
		waitFor(() -> hasRow("2000"));
		tapRow("2000");
		dialFrom(rt.rc.str(R.string.ANDROID_STR_USE_CURRENT_EXT));
		waitFor(() -> server.activeCalls() == 1);

		// The recent entry is the same internal number: no handset call offered.
		searchField().setText("");
		tapRow("2000");
		waitFor(() -> rt.uiStackPeek() instanceof Dialer.DialogFrom);
		assertTrue(exact(topView(), rt.rc.str(R.string.ANDROID_STR_DIRECT_CALL)) == null);
	}

	@Test
	public void chooseHowCallsArePlaced() {
		aliceIn();
		tab("call");
		// The first child of the my_mailbox section opens the dial settings.
		click(((ViewGroup) topView().findViewById(R.id.my_mailbox)).getChildAt(0));
		assertTrue(rt.uiStackPeek() instanceof ScrSettingsDial);
		exact(topView(), rt.rc.str(R.string.IPHONE_STR007)).performClick();
		exact(topView(), rt.rc.str(R.string.ANDROID_STR_SPECIFY)).performClick();
		EditText number = first(topView(), UcEditText.class);
		type(number, "5550001111");
		// Leaving with back saves the settings; Cfg is then loaded from storage to check the saved
		// values.
		activity.onBackPressed();
		idle();
		Cfg saved = new Cfg(app);
		saved.load();
		assertEquals(1, saved.callBackKind);
		assertEquals("5550001111", saved.callBackSpecified);
		assertEquals(false, saved.callBackShowEachTime);

		// The next dial takes the chosen route without asking.
		searchField().setText("101");
		waitFor(() -> hasRow("Bob Brown"));
		tapRow("Bob Brown");
		// 4 is three earlier records plus this dial, and no dial-from dialog appeared on the way.
		waitFor(() -> server.history(5001).size() == 4 && rt.callman.callsBrunch().size() == 1);
		assertEquals("101", lastCall(5001).number);
		// The call's local phone is the number chosen in the settings.
		assertEquals("5550001111", ((CallMan.Call) rt.callman.callsBrunch().get(0)).localPhone.ext);
		assertTrue(rt.uiStackPeek() instanceof ScrNwCalls);
	}

	@Test
	public void handleLiveCallInCallScreen() throws IOException {
		CallMan.Call call = ringFromBob();
		tab("call");
		tapRow("Bob Brown");
		assertTrue(rt.uiStackPeek() instanceof ScrNwCall);
		String byDefault = rt.rc.str(R.string.IDS_CALLMAN_USE_DEFAULT);
		// Answering asks which phone to use, and the default is picked.
		act(R.string.IDS_CALLMAN_ACT_ANSWER, byDefault);
		waitFor(() -> call.callStateGet() == CallMan.Call.STATE_CONNECTED);
		act(R.string.IDS_CALLMAN_ACT_HOLD, null);
		waitFor(() -> call.callStateGet() == CallMan.Call.STATE_ONHOLD);
		act(R.string.IDS_CALLMAN_ACT_STOPHOLD, byDefault);
		waitFor(() -> call.callStateGet() == CallMan.Call.STATE_CONNECTED);
		act(R.string.IDS_CALLMAN_ACT_RECSTART, null);
		waitFor(() -> call.recordStateGet() == CallMan.Call.RECSTATE_RECORDING);
		act(R.string.IDS_CALLMAN_ACT_HANGUP, null);
		waitFor(() -> call.callStateGet() == CallMan.Call.STATE_FINISHED && server.activeCalls() == 0);
		assertEquals(1, lastCall(5001).type);
	}

	@Test
	public void answerAndTransferInOldCallManager() throws IOException {
		CallMan.Call call = ringFromBob();
		CallUiSatellite satellite = oldCallManager();
		click(satellite.buttonDefault);
		// The default button opens a dialog where the default phone is confirmed.
		dialogButton(rt.rc.str(R.string.IDS_CALLMAN_USE_DEFAULT));
		waitFor(() -> call.callStateGet() == CallMan.Call.STATE_CONNECTED);
		click(satellite.buttonMore);
		dialogButton(rt.rc.str(R.string.IDS_CALLMAN_ACT_TRANSFER));
		dialogButton(rt.rc.str(R.string.ANDROID_STR_SPECIFY));
		ScrDial.Ui dial = (ScrDial.Ui) rt.uiStackPeek().getView(activity);
		dial.inputSearch.setText("102");
		dial.buttonSearch.performClick();
		waitFor(() -> hasRow("Carol Clark"));
		tapRow("Carol Clark");
		// Alice has left the call; Bob's call stays and rings Carol.
		waitFor(() -> server.history(5001).size() == 4 && server.phoneStatus(5003) == 2);
		assertEquals(1, lastCall(5001).type);
		assertEquals(1, server.activeCalls());
	}

	@Test
	public void answerAndRecordInOldCallManager() throws IOException {
		CallMan.Call call = ringFromBob();
		CallUiSatellite satellite = oldCallManager();
		// Bob's call is incoming, and its row says so.
		assertTrue(hasRow(rt.rc.str(R.string.IDS_ANSWERED)));
		click(satellite.buttonMore);
		dialogButton(rt.rc.str(R.string.IDS_CALLMAN_ACT_ANSWERNREC));
		dialogButton(rt.rc.str(R.string.IDS_CALLMAN_USE_DEFAULT));
		waitFor(() -> call.callStateGet() == CallMan.Call.STATE_CONNECTED && call.recordStateGet() == CallMan.Call.RECSTATE_RECORDING);
	}

	@Test
	public void answerAndRecordInCallScreen() throws IOException {
		CallMan.Call call = ringFromBob();
		tab("call");
		tapRow("Bob Brown");
		act(R.string.IDS_CALLMAN_ACT_ANSWERNREC, rt.rc.str(R.string.IDS_CALLMAN_USE_DEFAULT));
		waitFor(() -> call.callStateGet() == CallMan.Call.STATE_CONNECTED && call.recordStateGet() == CallMan.Call.RECSTATE_RECORDING);
	}

	@Test
	public void seeFilterAndClearCallHistory() {
		aliceIn();
		tab("call");
		// This menu item opens the call history.
		menu(R.string.IPHONE_STR002);
		assertTrue(rt.uiStackPeek() instanceof ScrCallHistory);
		waitFor(() -> hasRow("Bob Brown") && hasRow("5559876543") && hasRow("Carol Clark"));

		// Only the missed calls.
		menu(R.string.IDS_MNU_HIST_ANSWE);
		waitFor(() -> !hasRow("Bob Brown") && hasRow("Carol Clark"));
		menu(R.string.IDS_MNU_HIST_OUTGO);
		waitFor(() -> !hasRow("Carol Clark") && hasRow("5559876543"));

		// One call removed from its details.
		tapRow("5559876543");
		assertTrue(rt.uiStackPeek() instanceof ScrCall);
		tapRow(rt.rc.str(R.string.IPHONE_STR027));
		// The positive button confirms the deletion, which takes the history from 3 records to 2.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> server.history(5001).size() == 2 && rt.uiStackPeek() instanceof ScrCallHistory && !hasRow("5559876543"));

		// All types again, then all cleared.
		menu(R.string.IDS_MNU_HIST_ANSWE);
		// Picking both filter items a second time brings those kinds back, so the items toggle.
		menu(R.string.IDS_MNU_HIST_OUTGO);
		waitFor(() -> hasRow("Bob Brown") && hasRow("Carol Clark"));
		menu(R.string.IDS_MNU_CLEARHISTORY);
		// Clearing asks which calls to remove; the option for both incoming and outgoing calls is
		// chosen.
		dialogButton(rt.rc.str(R.string.ANDROID_STR_SELECT_CALLS_INOUT_BOTH));
		waitFor(() -> server.history(5001).isEmpty() && !hasRow("Bob Brown") && !hasRow("Carol Clark"));
	}

	@Test
	public void reachVoicemailFromMailTabAndMainMenu() {
		aliceIn();
		// After login the mailbox has message waiting set and one new voice message.
		waitFor(() -> rt.mwi && rt.newVoice == 1);
		tab("mail");
		assertTrue(rt.uiStackPeek() instanceof ScrNwMail);
		// While message waiting is on, ScrNwMail's voice row is titled ANDROID_STR_MWI_IS_ON
		// instead of IDS_AA.
		tapRow(rt.rc.str(R.string.ANDROID_STR_MWI_IS_ON));
		dialFrom(rt.rc.str(R.string.ANDROID_STR_USE_CURRENT_EXT));
		// Once message waiting clears, the same row's title goes back to IDS_AA.
		waitFor(() -> !rt.mwi && hasRow(rt.rc.str(R.string.IDS_AA)));
		assertEquals(0, server.data().mailboxes.get(5001L).voicemails);

		activity.onBackPressed();
		idle();
		assertTrue(rt.uiStackPeek() instanceof ScrMainMenu);
		tapRow(rt.rc.str(R.string.IDS_AA));
		// The main menu row first asks in a dialog, and only then does the dial-from dialog
		// follow.
		dialogButton(rt.rc.str(R.string.IDS_DIAL));
		dialFrom(rt.rc.str(R.string.ANDROID_STR_USE_CURRENT_EXT));
		// The count is 2 because the voicemail call from the mail tab is still active beside the
		// new one.
		waitFor(() -> server.activeCalls() == 2);
	}

	@Test
	public void callbackBannerUntilTheCallComes() throws IOException {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		peerLogin();
		aliceIn();
		tab("call");
		searchField().setText("5551234567");
		waitFor(() -> hasRow("5551234567"));
		tapRow("5551234567");
		waitFor(() -> rt.uiStackPeek() instanceof Dialer.DialogFrom);
		exact(topView(), rt.rc.str(R.string.ANDROID_STR_SELF_CALLBACK)).performClick();
		type(first(topView(), UcEditText.class), "5557654321");
		click(exact(topView(), rt.rc.str(R.string.IDS_DIAL)));

		// Activities started earlier are skipped until the banner's intent comes up.
		Intent shown = shadowOf(app).getNextStartedActivity();
		while (!shown.getComponent().getClassName().equals(ActivityBanner.class.getName())) shown = shadowOf(app).getNextStartedActivity();
		// Robolectric does not start the activity itself, so the banner is built from the captured
		// intent.
		ActivityBanner banner = Robolectric.buildActivity(ActivityBanner.class, shown).setup().get();
		idle();
		assertTrue(exact(banner.getWindow().getDecorView(), rt.rc.str(R.string.IDS_CALLBACK_BANNER_TEXT)) != null);
		waitFor(() -> server.activeCalls() == 1);

		// The next call the server reports closes the banner.
		peerSend("<CMD>CALL</CMD><MBXID>5002</MBXID><NUM>100</NUM><DESTEXTTYPE>8</DESTEXTTYPE>");
		waitFor(() -> banner.isFinishing() && rt.callbackBanner == null);
		// The typed callback number is stored as the user's own phone.
		assertEquals("5557654321", rt.cfg.ownPhone);
	}

	@Test
	public void telLinkReachesTheDialer() {
		aliceIn();
		Robolectric.buildActivity(ActivityDialer.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:555-123-4567"))).create();
		// The system hands the started service its intent.
		Intent started = shadowOf(app).getNextStartedService();
		while (started.getAction() == null || !started.getAction().startsWith("com.ralvolio.UCMobile.ACT_DIALER")) started = shadowOf(app).getNextStartedService();
		// The captured intent is passed to rt.onStartCommand by hand, with start id 1.
		rt.onStartCommand(started, 0, 1);
		dialFrom(rt.rc.str(R.string.ANDROID_STR_USE_CURRENT_EXT));
		waitFor(() -> server.activeCalls() == 1);
		// The dashes of the tel link are dropped: "555-123-4567" is dialled as 5551234567.
		assertEquals("5551234567", lastCall(5001).number);
	}

	@Test
	public void dialTypedNumberFromDialScreen() {
		aliceIn();
		// The main menu's dial row opens ScrDial.
		waitFor(() -> hasRow(rt.rc.str(R.string.IDS_SCR_DIALNO)));
		tapRow(rt.rc.str(R.string.IDS_SCR_DIALNO));
		ScrDial.Ui dial = (ScrDial.Ui) rt.uiStackPeek().getView(activity);
		dial.inputSearch.setText("5557001234");
		dial.buttonSearch.performClick();
		dialFrom(rt.rc.str(R.string.ANDROID_STR_USE_CURRENT_EXT));
		waitFor(() -> server.activeCalls() == 1);
		assertEquals("5557001234", lastCall(5001).number);
	}

	@Test
	public void endedCallReachesTheTimeline() throws IOException {
		peerLogin();
		// This test logs in as 102, the number the peer then calls, and the call is hung up before
		// it is answered.
		loginOk("102", "1234");
		peerSend("<CMD>CALL</CMD><MBXID>5002</MBXID><NUM>102</NUM><DESTEXTTYPE>8</DESTEXTTYPE>");
		waitFor(() -> rt.callman.callsBrunch().size() == 1);
		peerSend("<CMD>HANGUP</CMD><CALLID>9001</CALLID>");
		tab("timeline");
		waitFor(() -> hasRow(rt.rc.str(R.string.IDS_MISSED)));
		// The missed row must also name the caller.
		assertTrue(findIn(row(topView(), rt.rc.str(R.string.IDS_MISSED)), "Bob Brown") != null);
	}

	@Test
	public void endedCallLeavesTheOpenCallHistoryAlone() throws IOException {
		peerLogin();
		aliceIn();
		tab("call");
		menu(R.string.IPHONE_STR002);
		waitFor(() -> hasRow("Carol Clark"));
		peerSend("<CMD>CALL</CMD><MBXID>5002</MBXID><NUM>100</NUM><DESTEXTTYPE>8</DESTEXTTYPE>");
		waitFor(() -> rt.callman.callsBrunch().size() == 1);
		peerSend("<CMD>HANGUP</CMD><CALLID>9001</CALLID>");
		// The filter is built with switchKind over every kind bit except KIND_CALL; waiting for
		// its event count of 4 lets the hangup reach the timeline before the open screen's menu is
		// tried.
		Timeline.Filter calls = Timeline.Filter.createEmpty();
		calls.switchKind(Timeline.KIND_ALL & ~Timeline.KIND_CALL);
		waitFor(() -> rt.getTimeline().getEventsEx(false, calls).size() == 4);
		// The screen keeps its loaded page, so it still offers its filters.
		menu(R.string.IDS_MNU_HIST_ANSWE);
	}

	@Test
	public void colleagueTimelineListsCallsWithHisNumber() {
		aliceIn();
		tab("people");
		waitFor(() -> hasRow("Bob Brown"));
		tapRow("Bob Brown");
		// The colleague's screen offers a timeline row.
		tapRow(rt.rc.str(R.string.STR_TIMELINE));
		waitFor(() -> hasRow(rt.rc.str(R.string.IDS_ANSWERED)));
		// Only answered calls with this colleague are listed, with no outgoing ones.
		assertTrue(!hasRow(rt.rc.str(R.string.IDS_OUTGOING)));
	}

	@Test
	public void conferenceWithPersonAndGroup() {
		aliceIn();
		tab("people");
		waitFor(() -> hasRow("Bob Brown"));
		tapRow("Bob Brown");
		assertTrue(rt.uiStackPeek() instanceof ScrNwMailbox);
		// A conference call's remote name is "Conference" followed by the person's or the group's
		// name, as the waits check.
		tapRow(rt.rc.str(R.string.IDS_WELINK_CONF));
		waitFor(() -> hasCallWith("Conference Bob Brown"));

		activity.onBackPressed();
		idle();
		menu(R.string.STR_MANAGE_GROUPS);
		waitFor(() -> hasRow("Team"));
		tapRow("Team");
		assertTrue(rt.uiStackPeek() instanceof ScrNwGroup);
		tapRow(rt.rc.str(R.string.IDS_WELINK_CONF));
		waitFor(() -> hasCallWith("Conference Team"));
		// The person's conference and the group's conference are both still active.
		assertEquals(2, server.activeCalls());
	}

	@Test
	public void dialFromAddressBook() {
		// The fake provider answers for the contacts authority, and the read permission is
		// granted, so the address book reads it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		aliceIn();
		tab("call");
		menu(R.string.ANDROID_STR_ADDRESSBOOK);
		assertTrue(rt.uiStackPeek() instanceof ScrAddressBook);
		waitFor(() -> hasRow("Eve Evans"));
		tapRow("Eve Evans");
		dialFrom(rt.rc.str(R.string.ANDROID_STR_USE_CURRENT_EXT));
		waitFor(() -> server.activeCalls() == 1);
		assertEquals("5552223333", lastCall(5001).number);
	}

	@Test
	public void addressBookOnceRefused() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Reset because the counter is static and other tests query the provider too.
		Contacts.queries = 0;
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
		aliceIn();
		tab("call");
		menu(R.string.ANDROID_STR_ADDRESSBOOK);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// The denial is fed to the activity by hand as the user's answer to the request.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		idle();
		assertTrue(rt.uiStackPeek() instanceof ScrNwCalls);
		// No contacts query was made after the refusal, and the calls tab stays on top.
		assertEquals(0, Contacts.queries);
	}

	@Test
	public void videoSmartCallRungAndAnswered() throws IOException {
		// VoIP is enabled for the mailbox before login so that rt.canVoip holds.
		server.data().mailboxes.get(5001L).voip = true;
		peerLogin();
		aliceIn();
		assertTrue(rt.canVoip());
		// Mailbox 5002 must be known to rt before the peer's call arrives.
		waitFor(() -> rt.getMailboxById(5002) != null);
		// The peer's system message to mailbox 5001 carries a VOIPX CALL with audio and video
		// caps.
		peerSend("<CMD>SYSMSG</CMD><MBXID>5002</MBXID><SYSMBXIDS>5001</SYSMBXIDS><SYSDATA><CMD>VOIPX</CMD><OP>CALL</OP>"
				+ "<FROM>S5002-bob</FROM><TO>5001;</TO><CALLID>sc1</CALLID><KIND>OTOK</KIND><CALLERID>101</CALLERID>"
				+ "<CAPS>otokaudio,otokvideo</CAPS></SYSDATA>");
		// The app answers an incoming smart call with PROCESSING, which the peer hears.
		waitFor(() -> rt.uiStackPeek() instanceof ScrNwSmartCall && peerHeard("<OP>PROCESSING</OP>") != null);
		findText("Bob Brown");
		click(exact(topView(), rt.rc.str(R.string.IDS_ACT_ANSWER)));
		waitFor(() -> peerHeard("<OP>ANSWERING</OP>") != null);
		// The answer repeats the call id and both offered caps.
		assertTrue(peerHeard("<CALLID>sc1</CALLID><CAPS>otokaudio,otokvideo</CAPS>") != null);
		assertTrue(exact(topView(), rt.rc.str(R.string.IDS_ACT_HANGUP)).isShown());
	}
}
