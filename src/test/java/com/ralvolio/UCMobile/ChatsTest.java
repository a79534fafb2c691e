/*
 * Drives the chat features end to end through the activity under Robolectric. The app logs in with
 * mailbox 100, and most tests also log in a second client that sends and hears raw command
 * strings. Private helpers find rows in the top screen's list, tap them, type into the chat input,
 * and open a colleague's card or a group's screen from the people tab. Each test then checks
 * several things: which screen is on top of rt's UI stack, what the lists show, what the peer
 * heard, and what the server queues for mailboxes that are not logged in.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.screens.ScrNwChat;
import com.ralvolio.UCMobile.screens.ScrNwChats;
import com.ralvolio.UCMobile.screens.ScrNwGroup;
import com.ralvolio.UCMobile.screens.ScrNwMailbox;
import com.ralvolio.UCMobile.screens.ScrNwMap;
import com.ralvolio.UCMobile.screens.ScrNwTimeline;
import com.ralvolio.UCMobile.screens.ScrNwTimelineFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChatsTest extends UcTestBase {
	/**
	 * Types into the top screen's input field and taps its send button; the blank-message test
	 * goes through this same path.
	 */
	private void send(String text) {
		View v = topView();
		((EditText) v.findViewById(R.id.input_field)).setText(text);
		click(v.findViewById(R.id.send_button));
	}

	/** Taps the row of the top screen's list that shows the text. */
	private void clickRow(String text) {
		ListView list = firstList(topView());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (findIn(row, text) != null) {
				// getChildAt counts only the rows laid out, so the adapter position adds the first
				// visible position: the third child (i = 2) while row 5 is first visible is
				// position 7.
				int pos = list.getFirstVisiblePosition() + i;
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				idle();
				return;
			}
		}
		// Failing here keeps a test from going on when the text never appeared in any laid-out
		// row.
		throw new AssertionError("no row shows " + text);
	}

	/**
	 * Depth-first search that checks the view itself, then each child in order, and returns the
	 * first ListView met, or null.
	 */
	private static ListView firstList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = firstList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	/** Whether the top screen shows the text, once its list has been laid out. */
	private boolean topShows(String text) {
		// Because this runs inside waitFor, each poll lets pending work finish before the view
		// tree is searched.
		idle();
		return findIn(topView(), text) != null;
	}

	/** Chooses an item of the options menu the activity builds for the top screen. */
	private void menu(int titleId) {
		// A RoboMenu is filled by the activity for the current top screen, and the item is found
		// by its localized title, so the string must match the title exactly.
		RoboMenu m = new RoboMenu(activity);
		assertTrue(activity.onPrepareOptionsMenu(m));
		m.findMenuItem(rt.rc.str(titleId)).click();
		idle();
	}

	/** Opens a colleague's card from the people tab. */
	private void openCard(String name) {
		tab("people");
		waitFor(() -> topShows(name));
		clickRow(name);
		assertTrue(rt.uiStackPeek() instanceof ScrNwMailbox);
	}

	/** Opens a group's screen by a tap on the menu icon at the right of its row in the people tab. */
	private void openGroup(String name) {
		tab("people");
		waitFor(() -> topShows(name));
		ListView list = firstList(topView());
		View row = null;
		// If several rows show the name, the last one is used.
		for (int i = 0; i < list.getChildCount(); i++) if (findIn(list.getChildAt(i), name) != null) row = list.getChildAt(i);
		// The ACTION_DOWN four pixels inside the row's top right corner sets the touch point, so
		// the item click that follows counts as a tap on the menu icon and must open the group
		// screen.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, row.getRight() - 4, row.getTop() + 4, 0));
		clickRow(name);
		assertTrue(rt.uiStackPeek() instanceof ScrNwGroup);
	}

	/** Bob logged in on the second client, Alice in the app, in the chat with Bob from his card. */
	private void chatWithBob() throws IOException {
		peerLogin();
		loginOk("100", "1234");
		openCard("Bob Brown");
		// On the card, the LanTalk row opens the chat with that mailbox.
		clickRow(rt.rc.str(R.string.IDS_LANTALK));
		assertTrue(rt.uiStackPeek() instanceof ScrNwChat);
	}

	/** The notifications shown, as "title: text". */
	private List<String> notifications() {
		List<String> r = new ArrayList<String>();
		// Reads every notification recorded by the NotificationManager shadow, so checks can match
		// the joined form such as "Bob Brown: Call me".
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			r.add(shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
		}
		return r;
	}

	private int lanMessagesTo(long mbxId) {
		int n = 0;
		// Counts deliveries that start with the mailbox id, a colon and a LAN command:
		// "5002:<CMD>LANMSG..." counts for 5002.
		for (String d : server.delivered()) if (d.startsWith(mbxId + ":<CMD>LAN")) n++;
		return n;
	}

	@Test
	public void chatWithColleagueInChatTab() throws IOException {
		peerLogin();
		loginOk("100", "1234");
		tab("chat");
		assertTrue(rt.uiStackPeek() instanceof ScrNwChats);
		ViewGroup search = (ViewGroup) topView().findViewById(R.id.search_section);
		EditText field = null;
		// The field is taken as the last EditText child of the search section, not looked up by
		// id.
		for (int i = 0; i < search.getChildCount(); i++) if (search.getChildAt(i) instanceof EditText) field = (EditText) search.getChildAt(i);
		field.setText("Bob");
		waitFor(() -> topShows("Bob Brown"));
		clickRow("Bob Brown");
		assertTrue(rt.uiStackPeek() instanceof ScrNwChat);

		send("Hello Bob");
		waitFor(() -> peerHeard("Hello Bob") != null);
		// The outgoing message names mailbox 100 as its sender.
		assertTrue(peerHeard("Hello Bob").startsWith("<CMD>LANMSG</CMD><MBXFROM>100</MBXFROM>"));

		// A raw LANMSG to mailbox 100 must show in the open chat; the timeline tab then lists both
		// directions.
		peerSend("<CMD>LANMSG</CMD><MBXTO>100</MBXTO><MSGTEXT>Hi Alice</MSGTEXT><SUBTEXT>LanTalk</SUBTEXT>");
		waitFor(() -> topShows("Hi Alice"));
		tab("timeline");
		assertTrue(rt.uiStackPeek() instanceof ScrNwTimeline);
		assertTrue(topShows("Hi Alice"));
		assertTrue(topShows("Hello Bob"));
	}

	@Test
	public void chatFromContactCard() throws IOException {
		chatWithBob();
		send("From your card");
		waitFor(() -> peerHeard("From your card") != null);
		peerSend("<CMD>LANMSG</CMD><MBXTO>100</MBXTO><MSGTEXT>Got it</MSGTEXT><SUBTEXT>LanTalk</SUBTEXT>");
		waitFor(() -> topShows("Got it"));
		// The conversation holds exactly the sent and the received message.
		assertEquals(2, rt.conversations.get(0).messages.size());
		// read as it came into the open chat: no count in the chat tab
		tab("chat");
		waitFor(() -> topShows("Bob Brown"));
		assertFalse(topShows("Bob Brown ("));
	}

	@Test
	public void emptyMessageSendsNothing() throws IOException {
		chatWithBob();
		send("");
		// Both an empty and an all-space text must be dropped before anything is added to the
		// conversation or delivered to mailbox 5002.
		send("   ");
		assertEquals(0, rt.conversations.get(0).messages.size());
		assertEquals(0, lanMessagesTo(5002));
	}

	@Test
	public void oldConversationScreens() throws IOException {
		peerLogin();
		loginOk("100", "1234");
		// A chat arriving while the main menu is on top creates a conversation without leaving
		// that screen.
		peerSend("<CMD>LANMSG</CMD><MBXTO>100</MBXTO><MSGTEXT>Old style</MSGTEXT><SUBTEXT>LanTalk</SUBTEXT>");
		waitFor(() -> rt.conversations.size() == 1);
		assertTrue(rt.uiStackPeek() instanceof ScrMainMenu);
		clickRow(rt.rc.str(R.string.IDS_LANTALK));
		assertTrue(rt.uiStackPeek() instanceof ScrConversations);
		// The conversation sits at list position 1, not 0.
		assertEquals(rt.conversations.get(0), firstList(topView()).getItemAtPosition(1));
		clickRow("Bob Brown");
		assertTrue(rt.uiStackPeek() instanceof ScrLantalkOld);
		findText("Old style");
		((EditText) activity.findViewById(R.id.textToSend)).setText("Answer");
		click(activity.findViewById(R.id.btnSend));
		waitFor(() -> peerHeard("Answer") != null);
		findText("Answer");
	}

	/** "102-" in the new-conversation search lists the mailboxes from 102 upward. */
	@Test
	public void newConversationSearchOpenUpperRange() {
		loginOk("100", "1234");
		clickRow(rt.rc.str(R.string.IDS_LANTALK));
		// The view is cast to MbxSearch.Ui to reach its search field and button directly.
		MbxSearch.Ui search = (MbxSearch.Ui) rt.uiStackPeek().getView(activity);
		search.inputSearch.setText("102-");
		search.buttonSearch.performClick();
		waitFor(() -> topShows("Carol Clark"));
		assertTrue(topShows("Dave Dean"));
		// Bob Brown must be left out of that range.
		assertFalse(topShows("Bob Brown"));
	}

	@Test
	public void chatWithGroup() throws IOException {
		peerLogin();
		loginOk("100", "1234");
		openGroup("Team");
		clickRow(rt.rc.str(R.string.IDS_LANTALK));
		assertTrue(rt.uiStackPeek() instanceof ScrNwChat);
		send("Team meeting");
		waitFor(() -> peerHeard("Team meeting") != null);
		// A group message carries the group's name.
		assertTrue(peerHeard("Team meeting").contains("<GROUPNAME>Team</GROUPNAME>"));
		// Carol is not logged in: the server keeps it for her next login
		assertTrue(server.data().mailboxes.get(5003L).pendingChats.get(0).contains("Team meeting"));
		// Bob's reply reaches Alice, the group's owner
		peerSend("<CMD>LANMSGTOGROUP</CMD><GROUPID>31</GROUPID><MSGTEXT>Count me in</MSGTEXT><SUBTEXT>LanTalk</SUBTEXT>");
		waitFor(() -> topShows("Count me in"));
	}

	@Test
	public void broadcastToEverybody() throws IOException {
		peerLogin();
		loginOk("100", "1234");
		peerSend("<CMD>LANBROADCAST</CMD><MSGTEXT>Cake in the kitchen</MSGTEXT><SUBTEXT>LanTalk</SUBTEXT>");
		waitFor(() -> rt.conversations.size() == 1);
		tab("chat");
		// The broadcast's row is found by the conversation's toString, since there is no single
		// colleague name to search for.
		waitFor(() -> topShows(rt.conversations.get(0).toString()));
		clickRow(rt.conversations.get(0).toString());
		assertTrue(rt.uiStackPeek() instanceof ScrNwChat);
		assertTrue(topShows("Cake in the kitchen"));
		send("Thanks all");
		waitFor(() -> peerHeard("Thanks all") != null);
		// The reply goes out as a broadcast, not as a LANMSG.
		assertTrue(peerHeard("Thanks all").startsWith("<CMD>LANBROADCAST</CMD>"));
		// For both 5003 and 5004 the reply is the second pending chat, queued behind an earlier
		// one.
		assertTrue(server.data().mailboxes.get(5003L).pendingChats.get(1).contains("Thanks all"));
		assertTrue(server.data().mailboxes.get(5004L).pendingChats.get(1).contains("Thanks all"));
	}

	@Test
	public void sharePositionInChat() throws IOException {
		// Permissions are granted and GPS is enabled before the share, so the app can take fixes
		// from the shadow LocationManager.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		chatWithBob();
		menu(R.string.IDS_GEO_SHARE_TITLE);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The share is confirmed in a dialog before any fix is simulated.
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.2082);
		fix.setLongitude(16.3738);
		fix.setAccuracy(8f);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		waitFor(() -> peerHeard("maps?q=") != null);
		// The sent text is a space-padded maps link with q=latitude,longitude from the fix.
		assertTrue(peerHeard("maps?q=").contains("<MSGTEXT>  https://maps.google.com/maps?q=48.2082,16.3738   </MSGTEXT>"));
		assertTrue(topShows(rt.rc.str(R.string.IDS_GEO_SENT)));
	}

	@Test
	public void openSharedPositionOnMap() throws IOException {
		chatWithBob();
		// A message that is only a padded maps link shows as a received position, not as its text,
		// so the row is found by that string.
		peerSend("<CMD>LANMSG</CMD><MBXTO>100</MBXTO><MSGTEXT>  https://maps.google.com/maps?q=48.1372,11.5756   </MSGTEXT><SUBTEXT>LanTalk</SUBTEXT>");
		String received = rt.rc.str(R.string.IDS_GEO_RECEIVED);
		waitFor(() -> topShows(received));
		clickRow(received);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the row's menu opens the map screen; item 0 copies the text, as the next test
		// uses.
		shadowOf(menu).clickOnItem(1);
		idle();
		assertTrue(rt.uiStackPeek() instanceof ScrNwMap);
		MapView mapView = (MapView) topView().findViewById(R.id.map);
		// The one-element array lets the callback hand the map out, and idle runs that callback.
		GoogleMap[] map = new GoogleMap[1];
		mapView.getMapAsync(m -> map[0] = m);
		idle();
		// One marker at the shared coordinates, titled with the sender's name.
		assertEquals(1, map[0].getMarkers().size());
		assertEquals(48.1372, map[0].getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(11.5756, map[0].getMarkers().get(0).getPosition().longitude, 1e-9);
		assertEquals("Bob Brown", map[0].getMarkers().get(0).getTitle());
	}

	@Test
	public void copyMessageFromContextMenu() throws IOException {
		chatWithBob();
		peerSend("<CMD>LANMSG</CMD><MBXTO>100</MBXTO><MSGTEXT>Room 42</MSGTEXT><SUBTEXT>LanTalk</SUBTEXT>");
		waitFor(() -> topShows("Room 42"));
		clickRow("Room 42");
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		idle();
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip must end with the message between newlines; what comes before it is not
		// checked.
		assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().endsWith("\nRoom 42\n"));
	}

	@Test
	public void followTimelineAllAndFiltered() throws IOException {
		loginOk("100", "1234");
		peerLogin();
		peerSend("<CMD>LANMSG</CMD><MBXTO>100</MBXTO><MSGTEXT>See the timeline</MSGTEXT><SUBTEXT>LanTalk</SUBTEXT>");
		waitFor(() -> rt.conversations.size() == 1);
		// The online text marks status entries, and the voicemail text tells the full timeline
		// apart from one colleague's or one group's.
		String online = rt.rc.str(R.string.IDS_STA_LOGGEDIN), voicemail = rt.rc.str(R.string.ANDROID_STR_MWI_IS_ON);
		tab("timeline");
		waitFor(() -> topShows("See the timeline") && topShows(online) && topShows(voicemail));
		// without chats
		menu(R.string.IDS_SETTINGS);
		assertTrue(rt.uiStackPeek() instanceof ScrNwTimelineFilter);
		// Toggles chats out of the timeline; back returns to the timeline with that filter
		// applied.
		clickRow(rt.rc.str(R.string.STR_FILTER_TIMELINE_CHATS));
		activity.onBackPressed();
		idle();
		assertTrue(rt.uiStackPeek() instanceof ScrNwTimeline);
		assertFalse(topShows("See the timeline"));
		assertTrue(topShows(online));
		// one person
		openCard("Bob Brown");
		clickRow(rt.rc.str(R.string.STR_TIMELINE));
		// One colleague's timeline still shows the chat, even with chats filtered out of the main
		// timeline, but shows no voicemail entry.
		assertTrue(topShows("See the timeline") && topShows(online));
		assertFalse(topShows(voicemail));
		// one group
		openGroup("Team");
		clickRow(rt.rc.str(R.string.STR_TIMELINE));
		assertTrue(topShows("See the timeline") && topShows(online));
		assertFalse(topShows(voicemail));
	}

	@Test
	public void timelineTabAfterColleaguesTimelineShowsAll() {
		loginOk("100", "1234");
		openCard("Bob Brown");
		clickRow(rt.rc.str(R.string.STR_TIMELINE));
		tab("timeline");
		// After a colleague's timeline, the tab must show the full timeline again, as the
		// voicemail entry proves.
		waitFor(() -> topShows(rt.rc.str(R.string.ANDROID_STR_MWI_IS_ON)));
	}

	@Test
	public void notificationsForChatAndWatchedColleague() throws IOException {
		loginOk("100", "1234");
		// the status-bar icon is the service's foreground notification
		waitFor(() -> shadowOf(rt).getLastForegroundNotification() != null);
		Notification icon = shadowOf(rt).getLastForegroundNotification();
		assertTrue(shadowOf(icon).getContentText().toString().startsWith(rt.rc.str(R.string.IDS_STA_LOGGEDIN)));
		openCard("Bob Brown");
		// The notifications row on Bob's card turns notification on for mailbox 5002.
		clickRow(rt.rc.str(R.string.IDS_NTFS));
		assertTrue(rt.cfg.mailboxShouldNotify(5002));
		// Pausing and stopping the activity sends the app to the background, so the peer's login
		// and chat are checked as notifications.
		controller.pause().stop();
		peerLogin();
		waitFor(() -> notifications().contains("Bob Brown: " + rt.rc.str(R.string.IDS_STA_LOGGEDIN)));
		peerSend("<CMD>LANMSG</CMD><MBXTO>100</MBXTO><MSGTEXT>Call me</MSGTEXT><SUBTEXT>LanTalk</SUBTEXT>");
		waitFor(() -> notifications().contains("Bob Brown: Call me"));
	}
}
