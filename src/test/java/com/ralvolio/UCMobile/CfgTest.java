/*
 * Checks that Cfg keeps what it saves. A fresh Cfg is loaded and given settings, widget and
 * notification mailbox lists, a recent dial and a location, then saved. A second Cfg loaded from
 * the same Context must read all of them back. A third load checks that switching a single widget
 * mailbox also survives a save.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cfg's storage: what is saved comes back on the next load. */
@RunWith(RobolectricTestRunner.class)
public class CfgTest {
	/**
	 * Each load must report success, so a failed read stops the test here instead of leaving
	 * defaults to be compared.
	 */
	private static Cfg loaded(Context ctx) {
		Cfg cfg = new Cfg(ctx);
		assertTrue(cfg.load());
		return cfg;
	}

	@Test
	public void savedSettingsAndListsComeBackOnNextLoad() {
		Context ctx = RuntimeEnvironment.getApplication();
		Cfg cfg = loaded(ctx);
		cfg.userCompany = "7";
		cfg.userMailbox = "100";
		// The password mixes semicolon, angle brackets and a quote, and must come back character
		// for character.
		cfg.userPassword = "p;<1>'";
		cfg.umstPort = 13778;
		cfg.useSso = true;
		cfg.ntfMwi = false;
		cfg.gpsAccuracy = 400.0f;
		// Mailboxes 5001 and 5003 are switched on for the widget and 5002 for notifications; after
		// the reload each list is read back on its own.
		cfg.mailboxSwitchWidget(5001);
		cfg.mailboxSwitchWidget(5003);
		cfg.mailboxSwitchNotifications(5002);
		cfg.recentDials.updateRecentItem("555", "Pizza", 0L);
		Cfg.LocationDefinition loc = new Cfg.LocationDefinition();
		loc.name = "Office";
		loc.latitude = 52.5;
		loc.distance = 150.0f;
		cfg.locations.add(loc);
		assertTrue(cfg.save());

		Cfg again = loaded(ctx);
		assertEquals("7", again.userCompany);
		assertEquals("100", again.userMailbox);
		assertEquals("p;<1>'", again.userPassword);
		assertEquals(13778, again.umstPort);
		assertTrue(again.useSso);
		assertFalse(again.ntfMwi);
		assertEquals(400.0f, again.gpsAccuracy, 0);
		assertTrue(again.mailboxCanWorkWithWidget(5001) && again.mailboxCanWorkWithWidget(5003));
		assertTrue(again.mailboxShouldNotify(5002));
		assertEquals("Pizza", again.recentDials.items.get(0).title);
		assertEquals("Office", again.locations.get(0).name);
		assertEquals(52.5, again.locations.get(0).latitude, 0);

		// a change to the widget list alone must count as a change and be saved
		again.mailboxSwitchWidget(5001);
		assertTrue(again.save());
		Cfg third = loaded(ctx);
		// The second switch on 5001 turned it off, while 5003 stays on.
		assertFalse(third.mailboxCanWorkWithWidget(5001));
		assertTrue(third.mailboxCanWorkWithWidget(5003));
	}
}
