/*
 * Checks that each record class reads its fields by position from a Map, and that the call record
 * works out direction and missed status from its type. Most values are semicolon-separated lists,
 * some wrapped in brackets and some bare. Each test builds records with the map helper and asserts
 * the parsed fields.
 */
package com.ralvolio.UCMobile.ucobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The records inside the server's sentences, as the parsers split them. */
public class UcObjectsParsingTest {
	/**
	 * Arguments alternate key, value; an odd count makes kv[i + 1] run past the end and throw.
	 */
	private static Map map(String... kv) {
		Map m = new Map();
		for (int i = 0; i < kv.length; i += 2) m.Put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void mailboxRecordFieldsByPositionIncludingEmptyOnes() {
		// The fourth field is empty: LastName must come back as "" and the fields after it must
		// not shift, so LocationID still reads 7.
		UCContactRuntime c = new UCResponse_MBXITEM(map("USERS", "[5001;100;Zoë;;7;Garden;10;1;2;x;1;0;2;1;0]"), null);
		assertEquals(5001, c.MailboxID);
		assertEquals("100", c.Mailbox);
		assertEquals("Zoë", c.FirstName);
		assertEquals("", c.LastName);
		assertEquals(7, c.LocationID);
		assertEquals("Garden", c.LocationName);
		assertFalse(c.Availability);
		assertEquals(2, c.PhoneStatus);
		assertTrue(c.SMS);
		assertFalse(c.LoggedIn);
		assertEquals(2, c.DeskTopAccess);
		assertTrue(c.AllowLantalk);
		assertFalse(c.HideOnSendList);
	}

	@Test
	public void groupPhoneLocationDepartmentAndNotificationRecords() {
		// Groups parse a bare string with no brackets; the fourth field, 0 or 1, sets
		// Notification.
		UCGroup g = new UCGroup("3;12;Sales team;0");
		assertEquals(3, g.Id);
		assertEquals(12, g.getNumber());
		assertEquals("Sales team", g.Name);
		assertFalse(g.Notification);
		assertTrue(new UCGroup("4;13;Ops;1").Notification);

		UCPhone p = new UCPhone(map("PHONE", "[9;1;100;]"));
		assertEquals(9, p.PhoneAddrID);
		assertEquals(1, p.ExtType);
		assertEquals("100", p.Extension);
		// The trailing semicolon leaves an empty last field, which PBXNodeID must read as ""
		// rather than fail.
		assertEquals("", p.PBXNodeID);

		UCLocation l = new UCLocation(map("LOCATION", "[7;10;Garden;1]"));
		assertEquals(7, l.LocationId);
		assertEquals("Garden", l.LocationName);
		assertFalse(l.AvailableByDefault);

		// "Y" in the third field sets Childs, and ParentId comes from its own PARENTID key, not
		// from the record.
		UCDepartment d = new UCDepartment(map("DEPARTMENTS", "[4;R&D;Y]", "PARENTID", "1"));
		assertEquals("R&D", d.Name);
		assertTrue(d.Childs);
		assertEquals(1, d.ParentId);

		UCNotification n = new UCNotification(map("DATA", "1;Call me;5002"));
		assertEquals(1, n.alarm);
		assertEquals("Call me", n.notificationText);
		assertEquals(5002, n.mailboxId);
	}

	@Test
	public void callRecordTypesGiveDirectionAndMissed() {
		// Type 2 in the last field reads as missed; type 3 in the next record reads as outgoing
		// and not missed.
		UCCallHistory missed = new UCResponse_LISTCALLITEM(map("CALL", "[77;100;Bob;202401051430;65;2]"), null);
		assertEquals(77, missed.CallId);
		assertEquals("Bob", missed.CallerId);
		assertEquals(65, missed.Duration);
		assertTrue(missed.IsMissed());
		UCCallHistory out = new UCResponse_LISTCALLITEM(map("CALL", "[78;101;;202401051431;5;3]"), null);
		assertFalse(out.Incoming);
		assertFalse(out.IsMissed());
		// With the caller name empty, FriendlyDescription falls back to the number, 101.
		assertEquals("101", out.FriendlyDescription());
	}
}
