/*
 * Drives a Umst over a ThreadSocket fake that never opens a connection. The fake answers
 * isConnected from a flag the tests flip, and it records each outgoing command instead of sending
 * it. The tests then run recorded commands back through UCResponseParse to read single tags.
 * Robolectric supplies the Android classes that Umst and ThreadSocket need.
 */
package com.ralvolio.UCMobile.umst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralvolio.UCMobile.ThreadSocket;
import com.ralvolio.UCMobile.ucobjects.Map;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UMST sentences: how Umst splits what the server sends and what it puts on the wire. */
@RunWith(RobolectricTestRunner.class)
public class UmstParsingTest {
	/**
	 * Commands in send order, so index 0 is the first command sent.
	 */
	private final Vector<String> sent = new Vector<String>();
	/**
	 * Read on every isConnected call, so flipping it between calls changes whether Umst can send.
	 */
	private boolean connected = true;

	private Umst umst() {
		Umst u = new Umst((error, text) -> { }, null, null);
		u.setThreadSocket(new ThreadSocket(null, null, "", 0, false) {
			@Override
			public boolean isConnected() { return connected; }

			@Override
			public boolean SendScheduled(String command, int timeout) { sent.add(command); return true; }
		});
		return u;
	}

	@Test
	public void splitsSentenceIntoTagsKeepingNestedValuesAndRecordLists() {
		Umst u = umst();
		// The sentence holds a nested SYSDATA value that is kept raw and parsed again. CHUNKSIZE
		// has no closing slash, yet still yields 25.
		Map m = u.UCResponseParse("<CMD>GROUPS</CMD><GROUPS><1;10;Sales;1><2;11;Ops;0></GROUPS><EXT></EXT>"
				+ "<SYSDATA><CMD>VOIPX</CMD><OP>RING</OP></SYSDATA><CHUNKSIZE>25<CHUNKSIZE><USERS>[5001;100;Zoë]</USERS>");
		assertEquals("GROUPS", m.Get("CMD"));
		assertEquals("<1;10;Sales;1><2;11;Ops;0>", m.Get("GROUPS"));
		assertEquals("", m.Get("EXT"));
		assertEquals("RING", u.UCResponseParse(m.Get("SYSDATA")).Get("OP"));
		assertEquals("25", m.Get("CHUNKSIZE"));
		assertEquals("[5001;100;Zoë]", m.Get("USERS"));

		// A tag left unclosed (MBX), or a tag with an empty name, makes the whole parse return
		// null.
		assertNull(u.UCResponseParse("<CMD>LOGGEDIN</CMD><MBX>100"));
		assertNull(u.UCResponseParse("<CMD>LOGGEDIN</CMD><>1</>"));
	}

	@Test
	public void lanTalkTextBeyondLatin1GoesOutAsUtf8BytesAndNewlinesAsDel() {
		Umst u = umst();
		u.UCSendLanTalk("101", "Привет\nok", false, false, true);
		u.UCSendLanTalk("101", "Café", false, false, true);
		String wire = u.UCResponseParse(sent.get(0)).Get("MSGTEXT");
		assertEquals("Привет\u007fok", new String(wire.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		// "Café" fits in Latin-1, so it goes out unchanged.
		assertEquals("Café", u.UCResponseParse(sent.get(1)).Get("MSGTEXT"));
	}

	@Test
	public void phoneFormatThatCouldNotBeSentTakesNoLaterReply() {
		Umst u = umst();
		Vector<String> got = new Vector<String>();
		// The first request goes out while disconnected, so its callback A must not receive the
		// reply to the second request; only B is called.
		connected = false;
		u.PhoneFormat((raw, title, formatted, found, tag) -> got.add("A " + raw), "5551230001", "", null);
		connected = true;
		u.PhoneFormat((raw, title, formatted, found, tag) -> got.add("B " + raw + " " + formatted), "201", "", null);
		u.formattedNumber(u.UCResponseParse("<CMD>FORMATTEDNUMBER</CMD><NUMBER>201</NUMBER><FORMATTEDNUMBER>201</FORMATTEDNUMBER><EXT>201</EXT><TITLE>Bob Brown</TITLE>"));
		assertEquals("[B 201 201]", got.toString());
	}
}
