package com.ralvolio.UCMobile;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ucserver.UcServer;

/**
 * The launcher: `mvn -B test -Dtest=Launch [-Dmailbox=100 -Dpassword=1234] [-Dlanguage=Deutsch] [-Dhost=H -Dport=P]`.
 * Robolectric is the host: UcTestBase starts the stand-in server from stubs/ on loopback (with
 * -Dhost the app is pointed at that server instead), creates the app and the Rt service, binds it
 * and starts ActivityMain from the launcher intent. Each screen reached is saved as a PNG under
 * target/screens/. With a mailbox and a password the user's part is played: English (or -Dlanguage) is picked,
 * both are typed into the start screen and Login is tapped.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends UcTestBase {
	private final File dir = new File("target", "screens");
	private UCScreen shot;
	private int shots;

	@Test
	public void run() {
		String host = System.getProperty("host");
		if (host != null) server.stop();
		String port = host != null ? System.getProperty("port", Integer.toString(UcServer.DEFAULT_PORT)) : Integer.toString(server.port());
		dir.mkdirs();
		for (File f : dir.listFiles()) f.delete();

		super.launch();
		shoot();
		String mailbox = System.getProperty("mailbox");
		String password = System.getProperty("password");
		if (mailbox == null || password == null) return;

		if (rt.uiStackPeek() instanceof ScrLanguage) {
			click(findText(System.getProperty("language", "English")));
			shoot();
		}
		ScrStart.Ui ui = (ScrStart.Ui) rt.uiStackPeek().getView(activity);
		ui.editServer.setText(host != null ? host : "127.0.0.1");
		ui.editPort.setText(port);
		ui.editMailbox.setText(mailbox);
		ui.editPassword.setText(password);
		shot = null;
		shoot();
		click(ui.btnLogin);
		long end = System.currentTimeMillis() + 20000;
		while (rt.uiStackPeek() instanceof ScrStart || rt.uiStackPeek() instanceof ScrProgress) {
			assertTrue("still connecting", System.currentTimeMillis() < end);
			shoot();
			pump();
		}
		// The screen reached (the main screen with its bottom bar) fills in as the server's answers come.
		for (int i = 0; i < 40; i++) pump();
		shot = null;
		shoot();
	}

	private void pump() {
		try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
		idle();
	}

	/** Saves the window as it is drawn now, once for each screen that comes on top. */
	private void shoot() {
		UCScreen top = rt.uiStackPeek();
		if (top == shot) return;
		shot = top;
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File(dir, String.format("%02d-%s.png", ++shots, top == null ? "none" : top.getClass().getSimpleName()));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		System.out.println("screen: " + file);
	}
}
