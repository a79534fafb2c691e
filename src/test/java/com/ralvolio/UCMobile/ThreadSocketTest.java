/*
 * Checks ThreadSocket against a plain loopback ServerSocket peer that writes raw bytes mixing
 * UTF-8 text with one lone 0xE9 byte. The socket thread hands each framed sentence to the events
 * callback, which queues it for the test thread to poll. A sentence is then sent back, and the
 * peer reads it as ISO-8859-1.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The socket's framing and byte decoding, against a plain loopback peer. */
@RunWith(RobolectricTestRunner.class)
public class ThreadSocketTest {
	@Test
	public void readsUtf8AndLatin1BytesAndEndsSentencesOnlyAfterAClosingTag() throws Exception {
		// poll with a 10 s timeout returns null instead of blocking forever when a sentence never
		// arrives, so the assertion fails.
		final BlockingQueue<String> sentences = new LinkedBlockingQueue<String>();
		ThreadSocket.ThreadSocketEvents events = new ThreadSocket.ThreadSocketEvents() {
			public void ThreadSocketDisconnected(ThreadSocket sender, int reason, String text) { }
			public void ThreadSocketConnected(ThreadSocket sender) { }
			public void ThreadSocketSentence(ThreadSocket sender, String sentence) { sentences.add(sentence); }
			public void ThreadSocketLog(ThreadSocket sender, String text) { }
			public String ThreadSocketBeforeDisconnect(ThreadSocket sender) { return null; }
			public boolean ThreadSocketCustomHeartbeat(ThreadSocket sender) { return true; }
		};
		// Port 0 lets the system pick a free port, which is read back with getLocalPort.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ThreadSocket ts = new ThreadSocket(events, RuntimeEnvironment.getApplication(), "127.0.0.1", server.getLocalPort(), false);
			ts.start();
			try (Socket peer = server.accept()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The newline after "x" has no closing tag before it, so it stays inside the
				// second sentence instead of ending it.
				bytes.write("<CMD>A</CMD><T>Zoë 😀</T>\n<CMD>B</CMD><T>caf".getBytes(StandardCharsets.UTF_8));
				bytes.write(0xE9); // Latin-1 é, not a UTF-8 sequence
				bytes.write(" x\ny</T>\n".getBytes(StandardCharsets.UTF_8));
				peer.getOutputStream().write(bytes.toByteArray());
				assertEquals("<CMD>A</CMD><T>Zoë 😀</T>", sentences.poll(10, TimeUnit.SECONDS));
				assertEquals("<CMD>B</CMD><T>café x\ny</T>", sentences.poll(10, TimeUnit.SECONDS));

				ts.SendScheduled("<CMD>LANMSG</CMD><MSGTEXT>Olé</MSGTEXT>", 0);
				// Read as ISO-8859-1, the line matches only if the é in Olé went out as the single
				// byte 0xE9.
				String line = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
				// The sent line carries a <TS> part after the sentence, which is cut off before
				// comparing.
				assertEquals("<CMD>LANMSG</CMD><MSGTEXT>Olé</MSGTEXT>", line.substring(0, line.indexOf("<TS>")));
			} finally {
				// Runs in finally so the socket thread is stopped even when an assertion fails.
				ts.ForceDisconnect(null);
			}
		}
	}
}
