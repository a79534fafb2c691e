/*
 * Robolectric tests of the people and group features, in both the newer tab screens and the older
 * menu screens, plus the company directory and system search. Each test logs in against the test
 * server and drives the top screen of rt's UI stack through list taps, menu items and dialogs. It
 * then checks both what the screen shows and what the server's data holds. Rows are found by
 * forcing a layout of the list and searching its children for text, and each action is followed by
 * idle() so that posted work runs before the next check.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.jaltatia.ilinkpro.R;
import com.ralvolio.UCMobile.screens.ScrNwGroup;
import com.ralvolio.UCMobile.screens.ScrNwGroups;
import com.ralvolio.UCMobile.screens.ScrNwMailbox;
import com.ralvolio.UCMobile.screens.ScrNwPeople;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PeopleTest extends UcTestBase {
	@Test
	public void peopleTabShowsGroupsWithMembersAndTheirPresence() throws Exception {
		// Logs in as 100, expecting two groups; the user's own mailbox card must show its
		// location.
		openPeople("100", 2);
		assertNotNull(findIn(screen().findViewById(R.id.my_mailbox), "In office"));
		assertNotNull(findIn(rowOf(list(), "Bob Brown"), "Meeting"));
		// Carol is not logged in, so her status stripe is gray.
		assertEquals(Color.GRAY, stripe("Carol Clark"));
		// The first tap on Team collapses it and hides Carol; the second tap expands it again.
		tapRow(list(), "Team");
		assertNull(rowOf(list(), "Carol Clark"));
		tapRow(list(), "Team");
		assertNotNull(findIn(rowOf(list(), "Carol Clark"), "Home"));
		// A raw socket logs in as Carol (mailbox 102), and her stripe must turn green while the
		// connection is open.
		try (Socket carol = new Socket("127.0.0.1", server.port())) {
			carol.getOutputStream().write("<CMD>LOGIN</CMD><MBX>102</MBX><PASSWORD>1234</PASSWORD>\n".getBytes(StandardCharsets.UTF_8));
			waitFor(() -> stripe("Carol Clark") == Color.GREEN);
		}
	}

	@Test
	public void pinnedColleaguesAreListedOnTop() {
		openPeople("100", 2);
		// Bob is pinned, so his row must sit at position 0.
		assertEquals(0, list().getPositionForView(rowOf(list(), "Bob Brown")));
	}

	private int stripe(String name) {
		// Reads the colour of the row's status stripe from its ColorDrawable background.
		return ((ColorDrawable) rowOf(list(), name).findViewById(R.id.status_stripe).getBackground()).getColor();
	}

	@Test
	public void searchFieldFindsPeopleAndNumbers() {
		openPeople("100", 2);
		type("Dav");
		waitFor(() -> rowOf(list(), "Dave Dean") != null);
		// Searching for the number 103 must also find Dave, and the results must include the
		// phones section.
		type("103");
		waitFor(() -> rowOf(list(), "Dave Dean") != null);
		assertNotNull(findIn(list(), str(R.string.STR_PHONES)));
		tapRow(list(), "Dave Dean");
		assertTrue(top() instanceof ScrNwMailbox);
	}

	@Test
	public void searchForNobodyShowsNothingAndEmptySearchShowsTheGroupsAgain() {
		openPeople("100", 2);
		type("Zed");
		// The search is finished once its handler is cleared; only then is the empty result final.
		waitFor(() -> !rt.umst.UCSearchMailboxHasHandler());
		assertEquals(0, list().getCount());
		// An empty search must bring the group list back.
		type("");
		assertNotNull(rowOf(list(), "Team"));
	}

	@Test
	public void contactCardPinsAndUnpins() {
		// Bob has no group of pinned people yet: the first pin creates it.
		openPeople("101", 1);
		tapRow(list(), "Carol Clark");
		assertTrue(top() instanceof ScrNwMailbox);
		// The card shows Carol's picture from the stand-in's HTTPS: its colour off the diagonal band.
		ImageView pic = (ImageView) screen().findViewById(R.id.top_section).findViewById(R.id.image);
		// Waits for the picture to load, then checks the pixel in its top right corner against the
		// expected colour.
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable && corner(((BitmapDrawable) pic.getDrawable()).getBitmap()) == 0xFF5B7667);
		tapRow(list(), str(R.string.STR_PIN_TO_TOP));
		waitFor(() -> checked(str(R.string.STR_PIN_TO_TOP)));
		// The pinned group is the one with owner 5002 and the name ###; it must hold only 5003.
		ucserver.UcData.Group pinned = server.data().groups.values().stream().filter(g -> g.owner == 5002 && g.name.equals("###")).findFirst().get();
		assertEquals(List.of(5003L), pinned.members);
		tapRow(list(), str(R.string.STR_PIN_TO_TOP));
		waitFor(() -> !checked(str(R.string.STR_PIN_TO_TOP)));
		// pinned is the group object read from the server above, so the removal is checked on that
		// same object.
		assertTrue(pinned.members.isEmpty());
	}

	private static int corner(Bitmap b) {
		// Pixel in the top right corner of the bitmap.
		return b.getPixel(b.getWidth() - 1, 0);
	}

	private boolean checked(String row) {
		// A row counts as ticked when its check mark view is visible.
		return rowOf(list(), row).findViewById(R.id.checked).getVisibility() == View.VISIBLE;
	}

	@Test
	public void manageGroupsInTheNewScreens() {
		openPeople("100", 2);
		menu(str(R.string.STR_MANAGE_GROUPS));
		assertTrue(top() instanceof ScrNwGroups);
		menu(str(R.string.IDS_MNU_GRP_ADD));
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) find(d, x -> x instanceof EditText)).setText("Lunch club");
		// Creating a group uses a dialog with a name field and a Create button; the test waits for
		// both the server record and the list row.
		click(button(d, str(R.string.IDS_CREATE)));
		waitFor(() -> groupNamed("Lunch club") != null && rowOf(list(), "Lunch club") != null);
		tapRow(list(), "Lunch club");
		assertTrue(top() instanceof ScrNwGroup);
		// Renaming goes through a screen with a text field and a Save button, not through a
		// dialog.
		tapRow(list(), str(R.string.STR_RENAME));
		((EditText) find(screen(), x -> x instanceof EditText)).setText("Lunch");
		click(button(screen(), str(R.string.IDS_SAVE)));
		waitFor(() -> groupNamed("Lunch") != null);
		back();
		back();
		tapRow(list(), "Carol Clark");
		// Group membership lists the groups with ticks; tapping Lunch adds 5003, and the next tap
		// removes that member again.
		tapRow(list(), str(R.string.STR_GROUP_MEMBERSHIP));
		tapRow(list(), "Lunch");
		waitFor(() -> checked("Lunch"));
		assertEquals(List.of(5003L), groupNamed("Lunch").members);
		tapRow(list(), "Lunch");
		waitFor(() -> !checked("Lunch"));
		assertTrue(groupNamed("Lunch").members.isEmpty());
		back();
		back();
		menu(str(R.string.STR_MANAGE_GROUPS));
		tapRow(list(), "Lunch");
		tapRow(list(), str(R.string.IDS_DELETE));
		// The delete row opens a confirmation screen that has its own Delete button.
		click(button(screen(), str(R.string.IDS_DELETE)));
		waitFor(() -> groupNamed("Lunch") == null);
		assertTrue(top() instanceof ScrNwGroups);
		assertNull(rowOf(list(), "Lunch"));
	}

	@Test
	public void peopleTabFollowsGroupsAddedAndDeleted() {
		openPeople("100", 2);
		menu(str(R.string.STR_MANAGE_GROUPS));
		menu(str(R.string.IDS_MNU_GRP_ADD));
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) find(d, x -> x instanceof EditText)).setText("Book club");
		click(button(d, str(R.string.IDS_CREATE)));
		// The new group must appear in the group list, and after going back it must also appear in
		// the people tab.
		waitFor(() -> rowOf(list(), "Book club") != null);
		back();
		assertNotNull(rowOf(list(), "Book club"));
		menu(str(R.string.STR_MANAGE_GROUPS));
		tapRow(list(), "Team");
		tapRow(list(), str(R.string.IDS_DELETE));
		click(button(screen(), str(R.string.IDS_DELETE)));
		// Deleting Team must also remove Carol's row, which was shown under Team, from the people
		// tab.
		waitFor(() -> groupNamed("Team") == null);
		back();
		assertTrue(top() instanceof ScrNwPeople);
		assertNull(rowOf(list(), "Team"));
		assertNull(rowOf(list(), "Carol Clark"));
	}

	@Test
	public void manageGroupsInTheOldScreens() {
		loginOk("100", "1234");
		waitFor(() -> rt.mailboxesInGroups.size() == 2);
		// On the older main menu this row opens the group list.
		tapRow(list(), str(R.string.IPHONE_STR040));
		assertTrue(top() instanceof ScrGroups);
		menu(str(R.string.IDS_MNU_GRP_ADD));
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) find(d, x -> x instanceof EditText)).setText("Lunch");
		click(button(d, str(R.string.IDS_CREATE)));
		waitFor(() -> rowOf(list(), "Lunch") != null);
		tapRow(list(), "Lunch");
		assertTrue(top() instanceof ScrGroupContacts);
		menu(str(R.string.ANDROID_STR_ADD_MAILBOX));
		assertTrue(top() instanceof MbxSearch);
		((EditText) find(screen(), x -> x instanceof EditText)).setText("102");
		find(screen(), x -> x instanceof ImageButton).performClick();
		waitFor(() -> top() instanceof ScrGroupContacts && rowOf(list(), "Carol Clark") != null);
		assertEquals(List.of(5003L), groupNamed("Lunch").members);
		tapRow(list(), "Carol Clark");
		assertTrue(top() instanceof ScrMailbox);
		tapRow(list(), str(R.string.IDS_REMFROMGROUP));
		// Confirms the removal dialog.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> top() instanceof ScrGroupContacts && rowOf(list(), "Carol Clark") == null);
		assertTrue(groupNamed("Lunch").members.isEmpty());
		// This menu item opens a dialog with the name field and Save, used here to rename the
		// group.
		menu(str(R.string.IDS_SCR_WORKGROUP));
		d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) find(d, x -> x instanceof EditText)).setText("Lunch club");
		click(button(d, str(R.string.IDS_SAVE)));
		waitFor(() -> groupNamed("Lunch club") != null);
		menu(str(R.string.IDS_MNU_GRP_DELETE));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> groupNamed("Lunch club") == null);
		assertTrue(top() instanceof ScrGroups);
		assertNull(rowOf(list(), "Lunch club"));
	}

	@Test
	public void browseTheCompanyDirectory() {
		loginOk("100", "1234");
		tapRow(list(), str(R.string.IDS_SCR_DIRECTORY));
		assertTrue(top() instanceof ScrDirectory);
		waitFor(() -> rowOf(list(), "Engineering") != null);
		tapRow(list(), "Engineering");
		assertTrue(top() instanceof ScrDirectoryContacts);
		waitFor(() -> rowOf(list(), "Bob Brown") != null);
		assertNotNull(rowOf(list(), "Alice Adams"));
		tapRow(list(), "Bob Brown");
		assertTrue(top() instanceof ScrMailbox);
		assertNotNull(rowOf(list(), "Meeting"));
		back();
		back();
		((EditText) find(screen(), x -> x instanceof EditText)).setText("Carol");
		click(find(screen(), x -> x instanceof ImageButton));
		assertTrue(top() instanceof ScrDirectoryContacts);
		waitFor(() -> rowOf(list(), "Carol Clark") != null);
		assertNull(rowOf(list(), "Bob Brown"));
	}

	@Test
	public void removeFromGroupOnADirectoryCardLeavesTheGroupsAlone() {
		loginOk("100", "1234");
		waitFor(() -> rt.mailboxesInGroups.size() == 2);
		tapRow(list(), str(R.string.IPHONE_STR040));
		tapRow(list(), "Team");
		tapRow(list(), "Carol Clark");
		// On Carol's card, reached through Team, the notification switch row is tapped before the
		// test goes back to the main menu.
		tapRow(list(), str(R.string.IDS_SWITCH_NTF));
		back();
		back();
		back();
		tapRow(list(), str(R.string.IDS_SCR_DIRECTORY));
		((EditText) find(screen(), x -> x instanceof EditText)).setText("Carol");
		click(find(screen(), x -> x instanceof ImageButton));
		waitFor(() -> rowOf(list(), "Carol Clark") != null);
		tapRow(list(), "Carol Clark");
		// Removing from a group on a card reached through the directory must leave Team with both
		// 5002 and 5003.
		tapRow(list(), str(R.string.IDS_REMFROMGROUP));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(top() instanceof ScrDirectoryContacts);
		assertEquals(List.of(5002L, 5003L), groupNamed("Team").members);
	}

	@Test
	public void systemSearchFindsAColleague() {
		loginOk("100", "1234");
		waitFor(() -> rt.mailboxesInGroups.size() == 2);
		// Suggestion query for the text car against the app's search provider.
		Uri carol = Uri.parse("content://com.jaltatia.ilinkpro.SearchProvider/search_suggest_query/car");
		// SearchCache writes its index after 30 s of gathering.
		waitFor(() -> app.getContentResolver().query(carol, null, null, null, null) != null, 90000);
		Cursor c = app.getContentResolver().query(carol, null, null, null, null);
		assertTrue(c.moveToFirst());
		// Exactly one suggestion is expected: its text starts with the name, its data id is 5003
		// and its icon is the people drawable given as a resource URI.
		assertTrue(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)).startsWith("Carol Clark"));
		assertEquals("5003", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
		assertEquals("android.resource://" + app.getPackageName() + "/" + R.drawable.nw_people32, c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_ICON_1)));
		assertFalse(c.moveToNext());
		c.close();
		Cursor nobody = app.getContentResolver().query(Uri.parse("content://com.jaltatia.ilinkpro.SearchProvider/search_suggest_query/zed"), null, null, null, null);
		// A query that matches nobody may return either null or an empty cursor.
		assertTrue(nobody == null || nobody.getCount() == 0);
	}

	@Test
	public void searchSuggestionOpensTheColleaguesCard() throws Exception {
		loginOk("100", "1234");
		waitFor(() -> rt.mailboxesInGroups.size() == 2);
		// The system search builds the intent from searchable.xml and the suggestion's SUGGEST_COLUMN_INTENT_DATA_ID.
		XmlResourceParser x = app.getResources().getXml(R.xml.searchable);
		while (x.next() != XmlResourceParser.START_TAG) ;
		// The loop above skips to the first start tag, the root element that carries the search
		// attributes.
		String ns = "http://schemas.android.com/apk/res/android", data = x.getAttributeValue(ns, "searchSuggestIntentData");
		// The intent's data is the suggest intent data with /5003 appended, or no data when that
		// attribute is unset.
		controller.newIntent(new Intent(x.getAttributeValue(ns, "searchSuggestIntentAction"), data == null ? null : Uri.parse(data + "/5003")).setComponent(activity.getComponentName()));
		// Robolectric only records started services, so each queued one is passed to
		// rt.onStartCommand by hand.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) rt.onStartCommand(i, 0, 1);
		waitFor(() -> top() instanceof ScrNwMailbox);
		assertNotNull(findIn(screen(), "Carol Clark"));
	}

	// ---------------------------------------------------------------------------------------------

	private UCScreen top() {
		return rt.uiStackPeek();
	}

	private View screen() {
		return top().getView(activity).asView();
	}

	private String str(int id) {
		return rt.rc.str(id);
	}

	private ListView list() {
		// The first ListView found depth-first on the top screen.
		return (ListView) find(screen(), x -> x instanceof ListView);
	}

	/**
	 * Logs in, waits until the people button exists, taps it, then waits for the given number of
	 * groups.
	 */
	private void openPeople(String mailbox, int groups) {
		loginOk(mailbox, "1234");
		waitFor(() -> activity.getWindow().getDecorView().findViewWithTag("button act=people") != null);
		click(activity.getWindow().getDecorView().findViewWithTag("button act=people"));
		waitFor(() -> top() instanceof ScrNwPeople && rt.mailboxesInGroups.size() == groups);
		idle();
	}

	/**
	 * Sets the search field's text; idle() lets the screen's filtering react.
	 */
	private void type(String text) {
		((EditText) screen().findViewById(R.id.search_people_field)).setText(text);
		idle();
	}

	private void menu(String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		menu.findMenuItem(title).click();
		idle();
	}

	private void back() {
		rt.uiStackBackPressed();
		idle();
	}

	/**
	 * Linear scan of the server's groups; returns the first group with this exact name, or null.
	 */
	private ucserver.UcData.Group groupNamed(String name) {
		for (ucserver.UcData.Group g : server.data().groups.values()) if (g.name.equals(name)) return g;
		return null;
	}

	/** Taps the row of the list that shows the text, as a finger would. */
	private void tapRow(ListView list, String text) {
		View row = rowOf(list, text);
		assertNotNull("no row shows " + text, row);
		// The position comes from the laid-out row, so the item click receives the same position
		// and id that a real tap would.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		idle();
	}

	private View rowOf(ListView list, String text) {
		// Forcing a 360 × 4000 px layout makes the ListView create child views for its rows; only
		// the rows that fit within those 4000 px are searched.
		list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 360, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (findIn(list.getChildAt(i), text) != null) return list.getChildAt(i);
		}
		return null;
	}

	/**
	 * The first Button under v whose text equals the given text exactly.
	 */
	private static View button(View v, String text) {
		return find(v, x -> x instanceof Button && ((Button) x).getText().toString().equals(text));
	}

	/** The first view under v, depth first, that passes the test. */
	private static View find(View v, Predicate<View> test) {
		// v itself is tested first, so a matching root is returned before its children.
		if (test.test(v)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), test);
				if (found != null) return found;
			}
		}
		return null;
	}
}
