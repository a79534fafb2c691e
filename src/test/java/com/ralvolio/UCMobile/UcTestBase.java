package com.ralvolio.UCMobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import com.ralvolio.UCMobile.ui.Ui;

import ucserver.UcServer;

/**
 * Plays the host's part for the tests: starts the stand-in server on a free loopback port, creates
 * the Rt service and binds it as the system would, and starts ActivityMain from the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = UcTestBase.SpinnerAsOnDevice.class)
public abstract class UcTestBase {
	protected UcServer server;
	protected Application app;
	protected ServiceController<Rt> service;
	protected Rt rt;
	protected ActivityController<ActivityMain> controller;
	protected ActivityMain activity;

	@Before
	public void startHost() throws Exception {
		server = UcServer.start(0, UcServer.defaultDataFile(), 0);
		HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopHost() throws IOException {
		if (peer != null) peer.close();
		if (controller != null) controller.pause().stop().destroy();
		if (service != null) service.destroy();
		server.stop();
	}

	/** Robolectric calls a Spinner's listener inside setSelection; a device calls it after the next layout. */
	@Implements(AbsSpinner.class)
	public static class SpinnerAsOnDevice extends ShadowAbsSpinner {
		@RealObject AbsSpinner real;

		@Implementation
		@Override
		protected void setSelection(int position) {
			reflector(SpinnerReflector.class, real).setSelection(position);
		}

		@ForType(AbsSpinner.class)
		interface SpinnerReflector {
			@Direct
			void setSelection(int position);
		}
	}

	/** A second client: Bob (101) on a plain socket, lines framed as in protocol.md. */
	private Socket peer;
	private final List<String> peerLines = new CopyOnWriteArrayList<String>();

	protected void peerLogin() throws IOException {
		peer = new Socket("127.0.0.1", server.port());
		final InputStream in = peer.getInputStream();
		Thread t = new Thread(() -> {
			StringBuilder sb = new StringBuilder();
			try {
				for (int b; (b = in.read()) >= 0; ) {
					if (b == '\n') { peerLines.add(sb.toString()); sb.setLength(0); } else sb.append((char) b);
				}
			} catch (IOException e) { /* closed */ }
		});
		t.setDaemon(true);
		t.start();
		peerSend("<CMD>LOGIN</CMD><CPY>7</CPY><MBX>101</MBX><PASSWORD>1234</PASSWORD><ENCODING>UTF8</ENCODING>");
		waitFor(() -> peerHeard("LOGGEDIN") != null);
	}

	protected void peerSend(String line) throws IOException {
		OutputStream out = peer.getOutputStream();
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** The first line the other session got that holds all the parts. */
	protected String peerHeard(String... parts) {
		for (String line : peerLines) {
			boolean all = true;
			for (String p : parts) all &= line.contains(p);
			if (all) return line;
		}
		return null;
	}

	/** Creates the Rt service as the system would, lets bindService reach it, and builds ActivityMain from the launcher intent. */
	protected ActivityController<ActivityMain> buildActivity() {
		service = Robolectric.buildService(Rt.class).create();
		rt = service.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Rt.class), rt.onBind(new Intent(app, Rt.class)));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(ActivityMain.class, launcher);
	}

	/** Creates the service and starts the launcher activity, as the system does on a tap on the icon. */
	protected void launch() {
		controller = buildActivity().setup().visible();
		activity = controller.get();
		idle();
	}

	/** The first run: English from the language screen, then mailbox and password typed into ScrStart and Login tapped. */
	protected void login(String mailbox, String password) {
		launch();
		if (rt.uiStackPeek() instanceof ScrLanguage) {
			click(findText("English"));
		}
		ScrStart.Ui ui = (ScrStart.Ui) rt.uiStackPeek().getView(activity);
		ui.editServer.setText("127.0.0.1");
		ui.editPort.setText(Integer.toString(server.port()));
		ui.editMailbox.setText(mailbox);
		ui.editPassword.setText(password);
		click(ui.btnLogin);
	}

	protected void loginOk(String mailbox, String password) {
		login(mailbox, password);
		waitFor(() -> rt.loggedIn && rt.uiStackPeek() != null && !(rt.uiStackPeek() instanceof ScrProgress));
	}

	/** The view of the screen on top of the stack. */
	protected View topView() {
		return rt.uiStackPeek().getView(activity).asView();
	}

	/** A tab of the bottom bar, by its act tag, once the bar shows it. */
	protected void tab(String act) {
		View[] found = new View[1];
		waitFor(() -> {
			for (View b : Ui.getViewsByTag(activity.getWindow().getDecorView(), "button")) {
				if (act.equals(Ui.getTagValue(b, "act"))) found[0] = b;
			}
			return found[0] != null;
		});
		click(found[0]);
	}

	protected void click(View v) {
		assertTrue("not clickable: " + v, v.performClick());
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as the server's answers come in from the socket thread. */
	protected void waitFor(BooleanSupplier condition) {
		waitFor(condition, 10000);
	}

	/** The same, for what the app does on its own timers (e.g. the GPS poll every 15 s). */
	protected void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
	}

	/** The first view under the activity's content whose text contains the given text. */
	protected View findText(String text) {
		View v = findText(activity.getWindow().getDecorView(), text);
		assertTrue("no view shows " + text, v != null);
		return v;
	}

	/** The first view under v, shown or not, whose text contains the given text. */
	protected static View findIn(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findIn(g.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static View findText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown()) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findText(g.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
