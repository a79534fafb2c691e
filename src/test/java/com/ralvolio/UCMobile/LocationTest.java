/*
 * Robolectric tests of the location features. Each one logs in to the test server and drives the
 * location tab, the older location screen, the people map or the positioning settings. It then
 * checks both the app's state in rt and the records the server stores. Taps go through helpers
 * that find a row by its text in the list on top of the screen stack and then advance the main
 * looper, because the screens act on posted work. Positions come from simulated network fixes, and
 * permission prompts are answered by hand through the activity's result callback.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.ralvolio.UCMobile.screens.ScrNwLocationInterval;
import com.ralvolio.UCMobile.screens.ScrNwLocationMain;
import com.ralvolio.UCMobile.screens.ScrNwMailbox;
import com.ralvolio.UCMobile.screens.ScrNwMap;
import com.ralvolio.UCMobile.screens.ScrNwPeople;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ucserver.UcData;

public class LocationTest extends UcTestBase {
	/**
	 * Time base for simulated fixes: fix() stamps each location with this time plus its offset in
	 * seconds, so a fix with a larger offset carries a later time.
	 */
	private final long started = System.currentTimeMillis();

	/**
	 * Logs in as mailbox 100, then waits until the current location, the list of locations and the
	 * phone list have all arrived in rt, because the location screens read them from there.
	 */
	private void loggedIn() {
		loginOk("100", "1234");
		waitFor(() -> rt.currentLocation != null && rt.locations.size() > 0 && rt.phonesLocation != null);
	}

	/** Taps the row of the list on top that shows the text; the location lists act 200 ms after a tap. */
	private void tapRow(String text) {
		// Searches the view of the screen on top; when it holds no ListView, findList returns null
		// and the next line fails.
		ListView list = findList(rt.uiStackPeek().getView(activity).asView());
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Each row is built afresh from the adapter instead of reading laid-out children, so
			// rows below the visible area are found too; the first row that contains the text
			// wins.
			View row = a.getView(i, null, list);
			if (findIn(row, text) != null) {
				list.performItemClick(row, i, a.getItemId(i));
				// Moving the looper clock on by 300 ms lets the action that the list posts 200 ms
				// after a tap run before the test continues.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/**
	 * Depth-first search for the first ListView at or below v; returns null when there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView found = findList(g.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Returns the resource id that the bottom bar icon's drawable was created from, so icons are
	 * compared by id rather than by pixels.
	 */
	private int barIcon(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void setLocationAvailabilityAndExtensionForATimeFromTheLocationTab() throws IOException {
		loggedIn();
		// A second client logs in, so peerHeard can later check what the server forwards to it.
		peerLogin();
		click(activity.findViewById(R.id.main_section_location));
		assertTrue(rt.uiStackPeek() instanceof ScrNwLocationMain);

		tapRow(rt.rc.str(R.string.IDS_LOCT_TEMPORARY));
		assertTrue(rt.uiStackPeek() instanceof ScrNwLocationInterval);
		tapRow(rt.rc.str(R.string.STR_NEXT_30_MIN));
		// Choosing the next 30 minutes on the temporary row must make location 18 current, with
		// exactly one phone entry listed.
		waitFor(() -> rt.currentLocation.LocationId == 18 && rt.phonesLocation.size() == 1);
		assertTrue(rt.uiStackPeek() instanceof ScrNwLocationMain);
		// The server must agree: its stored location for record 5001 is 18 as well.
		assertEquals(18, server.currentLocationId(5001));

		tapRow("5551239001");
		waitFor(() -> "5551239001".equals(rt.currentLocation.Ext));
		// Sets the user unavailable for the next 5 minutes; the app reflects this only once
		// Available turns false in rt.
		tapRow(rt.rc.str(R.string.IDS_SET_UNAVAILABLE));
		tapRow(rt.rc.str(R.string.STR_NEXT_5_MIN));
		waitFor(() -> !rt.currentLocation.Available);

		// The bar must show the icon for location type 7 together with the unavailable badge.
		assertEquals(Rt.newImageIdForLocationType(7), barIcon(R.id.main_image_location));
		assertEquals(R.drawable.nw_locations_unavailable16, barIcon(R.id.main_image_availability));
		// The peer must receive a message that holds all four elements together.
		waitFor(() -> peerHeard("<LOCATIONID>18</LOCATIONID>", "<AVAILABLE>1</AVAILABLE>", "<EXT>5551239001</EXT>", "<TILL>2</TILL>") != null);
	}

	@Test
	public void oldLocationScreenSetsALocationUntilWhenChosen() throws Exception {
		loggedIn();
		assertTrue(rt.uiStackPeek() instanceof ScrMainMenu);
		// On the older main menu, the in-office row opens the location picker.
		tapRow(rt.rc.str(R.string.IDS_LOCT_INOFFICE));
		assertTrue(rt.uiStackPeek() instanceof ScrLocation);

		tapRow(rt.rc.str(R.string.IDS_LOCT_HOME));
		assertTrue(rt.uiStackPeek() instanceof ScrLocation);
		// The hours row's text is built from its format string, with %s replaced by 2, exactly as
		// the screen shows it.
		tapRow(rt.rc.str(R.string.ANDROID_STR_FOR_NEXT_X_HOURS).replace("%s", "2"));
		waitFor(() -> rt.currentLocation.LocationId == 13);
		assertTrue(rt.uiStackPeek() instanceof ScrMainMenu);
		UcData.Mailbox alice = server.data().mailboxes.get(5001L);
		assertEquals(13, alice.locId);
		assertEquals(2, alice.till);
		// alice.time holds the end time as yyyyMMddHHmm. It must lie 2 × 3,600,000 = 7,200,000 ms
		// ahead of now, within 120,000 ms, which allows for minute truncation and for the time the
		// test takes to run.
		long until = new SimpleDateFormat("yyyyMMddHHmm").parse(alice.time).getTime();
		assertTrue(alice.time, Math.abs(until - System.currentTimeMillis() - 2 * 3600000L) < 120000L);
	}

	/** With a stored temporary number: its row, "Edit", and the editor's Save stores a new number, its Apply sets one. */
	@Test
	public void oldLocationScreenEditsTheTemporaryNumber() {
		// Sets record 5001 to location 18 before login, so the app starts with the temporary
		// location current.
		server.data().setLocation(server.data().mailboxes.get(5001L), 18);
		loggedIn();
		// The number the editor opens with; editTmpNumber finds the field by its 5550 prefix.
		rt.cfg.tmpPhone = "5550100";
		tapRow(rt.rc.str(R.string.IDS_LOCT_TEMPORARY));
		editTmpNumber("5550111", R.string.IDS_TEMP_LOC_NUMBER_EDIT_ACT_SAVE);
		assertEquals("5550111", rt.cfg.tmpPhone);
		findText(rt.rc.str(R.string.IPHONE_STR011) + " 5550111");

		// Apply, unlike Save, sets the number as the location's extension and returns to the main
		// menu.
		editTmpNumber("5550122", R.string.IDS_TEMP_LOC_NUMBER_EDIT_ACT_APPLY);
		waitFor(() -> "5550122".equals(rt.currentLocation.Ext));
		assertTrue(rt.uiStackPeek() instanceof ScrMainMenu);
	}

	/**
	 * Taps the number row, chooses the dialog's negative button (Edit), types into the editor
	 * dialog and presses the given button.
	 */
	private void editTmpNumber(String number, int button) {
		tapRow(rt.rc.str(R.string.IPHONE_STR011));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The editor is the newest dialog; its field is found by the text it shows, so that text
		// must still start with 5550.
		View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((TextView) findIn(editor, "5550")).setText(number);
		click(findIn(editor, rt.rc.str(button)));
	}

	@Test
	public void seeAColleagueAndAGroupOnTheMap() {
		loggedIn();
		// The people tab button is found by its view tag, not by an id.
		click(activity.getWindow().getDecorView().findViewWithTag("button act=people"));
		// Waits for both groups to load, because the people rows come from rt.mailboxesInGroups.
		waitFor(() -> rt.uiStackPeek() instanceof ScrNwPeople && rt.mailboxesInGroups.size() == 2);
		tapRow("Bob Brown");
		tapRow(rt.rc.str(R.string.STR_SHOW_ON_MAP));
		waitFor(() -> rt.uiStackPeek() instanceof ScrNwMap);
		// There must be exactly one marker, titled with Bob's name and placed at his coordinates.
		List<Marker> markers = mapOnTop().getMarkers();
		assertEquals(1, markers.size());
		assertEquals("Bob Brown", markers.get(0).getTitle());
		assertEquals(48.1372, markers.get(0).getPosition().latitude, 1e-6);
		assertEquals(11.5756, markers.get(0).getPosition().longitude, 1e-6);
		// the list of people draws the names white
		assertTrue(Color.luminance(((ColorDrawable) topView().findViewById(R.id.list).getBackground()).getColor()) < 0.5f);

		// Team: Bob, and Carol, whose position the server does not know.
		rt.uiStackBackPressed();
		// The two backs leave the map and then the contact card, returning to the people list.
		rt.uiStackBackPressed();
		idle();
		assertTrue(rt.uiStackPeek() instanceof ScrNwPeople);
		menu(rt.rc.str(R.string.STR_MANAGE_GROUPS));
		// Team's rows lead to the map; only Bob has a known position, so a single marker is
		// expected.
		tapRow("Team");
		tapRow(rt.rc.str(R.string.STR_SHOW_ON_MAP));
		waitFor(() -> rt.uiStackPeek() instanceof ScrNwMap);
		GoogleMap map = mapOnTop();
		assertEquals(1, map.getMarkers().size());
		assertEquals("Bob Brown", map.getMarkers().get(0).getTitle());
		// Tapping the marker's info window opens that colleague's card.
		map.performInfoWindowClick(map.getMarkers().get(0));
		idle();
		assertTrue(rt.uiStackPeek() instanceof ScrNwMailbox);
		assertTrue(findText("Bob Brown") != null);
	}

	/**
	 * getMapAsync hands the map over through a callback, so a one-slot array carries it out of the
	 * lambda and idle() runs the callback; the result is null if the callback never runs.
	 */
	private GoogleMap mapOnTop() {
		GoogleMap[] map = new GoogleMap[1];
		((MapView) rt.uiStackPeek().getView(activity).asView().findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
		idle();
		return map[0];
	}

	@Test
	public void positioningSettingsAskForTheLocationPermissionOnceRefused() {
		loggedIn();
		openPositioningSettings();
		assertTrue(rt.uiStackPeek() instanceof ScrSettings);
		// Refusing the prompt must leave GPS off in the configuration.
		answerPermissionRequest(false);
		assertFalse(rt.cfg.gps);

		// The box still shows the refused tick: off and on again asks once more.
		findText(rt.rc.str(R.string.IDS_GPS_POSITIONING_ENABLE)).performClick();
		// The second tap ticks the box again, which must raise a new permission request.
		findText(rt.rc.str(R.string.IDS_GPS_POSITIONING_ENABLE)).performClick();
		idle();
		answerPermissionRequest(true);
		assertTrue(rt.cfg.gps);
		// Granting the permission must turn GPS on and enable the positioning services.
		assertTrue(rt.positioningServices.isEnabled());
		rt.uiStackBackPressed();
		idle();
		// Back from the settings lands on the positioning screen, not on the location tab.
		assertTrue(rt.uiStackPeek() instanceof ScrLocationServices);
	}

	/** The location tab's menu item "Positioning", and yes to turning positioning on. */
	private void openPositioningSettings() {
		click(activity.findViewById(R.id.main_section_location));
		menu(rt.rc.str(R.string.IDS_POSITIONING));
		// Confirms the dialog that offers to turn positioning on.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/**
	 * Builds a fresh menu through the activity's onCreateOptionsMenu, clicks the item with this
	 * title and lets the resulting work run.
	 */
	private void menu(String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		menu.findMenuItem(title).click();
		idle();
	}

	/** The user's answer to the system's permission prompt. */
	private void answerPermissionRequest(boolean grant) {
		// The activity's last permission request, which must include fine location.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertTrue(request != null && Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		// The shadow app's permission state is set first, so that later permission checks agree
		// with the answer delivered below.
		if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
		else shadowOf(app).denyPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// Delivers the answer as the system would, with one result for each requested permission.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		idle();
	}

	/** Permissions granted, positioning turned on from the location tab; back on the positioning screen. */
	private void positioningOn() {
		// The permissions are granted before login, so turning positioning on raises no prompt.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		loggedIn();
		openPositioningSettings();
		rt.uiStackBackPressed();
		idle();
		assertTrue(rt.uiStackPeek() instanceof ScrLocationServices);
	}

	/** With tracking on, the settings show the tracking option; unticking GPS there stops positioning. */
	@Test
	public void gpsUntickedWhileTrackingStopsPositioning() {
		positioningOn();
		// Tracking must start by itself once positioning is on.
		waitFor(() -> rt.spatialTracking);
		menu(rt.rc.str(R.string.IDS_SETTINGS));
		assertTrue(rt.uiStackPeek() instanceof ScrSettings);
		// The tracking option must appear in the settings while tracking runs.
		findText(rt.rc.str(R.string.IDS_SPATIALTRACKING_OPTION));
		findText(rt.rc.str(R.string.IDS_GPS_POSITIONING_ENABLE)).performClick();
		idle();
		assertFalse(rt.cfg.gps);
		assertFalse(rt.positioningServices.isEnabled());
		assertFalse(rt.spatialTracking);
	}

	@Test
	public void gpsPlaceFromTheCurrentFixSwitchesTheLocationOnAFixInside() {
		positioningOn();

		// The first fix, at offset 0 s, must reach the server as the mailbox's position, stored as
		// the string 52.52; the wait allows up to 30 s.
		fix(52.5200, 13.4050, 0);
		waitFor(() -> position(5001) != null, 30000);
		assertEquals("52.52", position(5001)[0]);
		tapRow(rt.rc.str(R.string.IDS_POSITIONING_ADD_LOCATION));
		ScrLocationServicesEdit.Ui edit = (ScrLocationServicesEdit.Ui) rt.uiStackPeek().getView(activity);
		// Index 1 of the distance spinner gives the 800 m radius that is asserted below.
		edit.spinDistance.setSelection(1);
		click(edit.buttonLocation);
		// Picks the meeting location in the chooser dialog; the place then stores location id 14.
		click(findIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), rt.rc.str(R.string.IDS_LOCT_MEETING)));
		rt.uiStackBackPressed();
		idle();
		assertTrue(rt.uiStackPeek() instanceof ScrLocationServices);
		Cfg.LocationDefinition place = rt.cfg.locations.get(0);
		assertEquals(52.52, place.latitude, 1e-9);
		assertEquals(800f, place.distance, 0f);
		assertEquals(14, place.locationId);

		// 300 m north: inside a campus, outside a house.
		fix(52.5227, 13.4050, 120);
		// 52.5227 − 52.52 = 0.0027 degrees of latitude, about 300 m at roughly 111 km per degree,
		// so it falls inside the 800 m radius. This fix is stamped 120 s after the first one, and
		// the server must switch record 5001 to location 14.
		waitFor(() -> server.currentLocationId(5001) == 14, 30000);
		// The matched place must be the very object stored in the configuration.
		assertTrue(rt.gpsLastMatch() == place);
		assertEquals("52.5227", position(5001)[0]);
	}

	/** The last position the mailbox reported to the server. */
	private String[] position(long mbxId) {
		// Reads the record while holding the lock on the server object.
		synchronized (server) {
			return server.data().mailboxes.get(mbxId).position;
		}
	}

	/** A fix as the device's network location would give it, some seconds after the test's start. */
	private void fix(double lat, double lon, int seconds) {
		// The fix comes from the network provider, with an accuracy of 10 m.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10f);
		// Both clocks move by the same offset: with seconds = 120 the time is started + 120,000
		// ms, and the elapsed realtime grows by 120,000,000,000 ns.
		l.setTime(started + seconds * 1000L);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + seconds * 1000000000L);
		// Robolectric's shadow location manager hands the fix to the registered listeners, and
		// idle() lets the app's reaction run.
		shadowOf((LocationManager) rt.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}
}
