/*
 * Shows a short banner while bound to the Rt service. onCreate binds, and the connection callback
 * builds an icon, a spacer and a text line taken from rt.rc. It then starts a 30-second timer that
 * closes the banner and stores itself in rt.callbackBanner so the service can reach it.
 * doFinishInt undoes the timer and that registration; it runs from onStop and doFinish, and
 * onDestroy unbinds.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;

public class ActivityBanner extends Activity implements ServiceConnection {

	private static final String strIdentity = "UC.ActivityBanner";

	private CountDownTimer timer = null;
	private Rt rt = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(strIdentity, "onCreate()");
		super.onCreate(savedInstanceState);

		Rt.serviceBind(this, this);
	}

	@Override
	protected void onPause() {
		Log.d(strIdentity, "onPause()");
		super.onPause();
		// Any pause closes the banner, so it is never resumed behind another screen.
		finish();
	}

	public void doFinishInt() {
		Log.d(strIdentity, "doFinishInt()");
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception ex) {
			}
			// Clearing the field makes a timer callback that is already queued skip doFinish.
			timer = null;
		}
		try {
			// The field is cleared only while it still points at this instance, so the
			// registration of a newer banner is kept.
			if (rt != null && rt.callbackBanner == this)
				rt.callbackBanner = null;
		} catch (Exception e) {
		}
	}

	public void doFinish() {
		Log.d(strIdentity, "doFinish()");
		doFinishInt();
		finish();
	}

	@Override
	protected void onDestroy() {
		// This pairs with the bind done in onCreate.
		unbindService(this);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		Log.d(strIdentity, "onStop()");
		doFinishInt();
		super.onStop();
	}

	// ----------------------------------------------------------------------------

	static TextView addText(LinearLayout layout, String text, int height) {
		TextView tv = new TextView(layout.getContext());

		// A height of 0 or less leaves the view's natural height.
		if (height > 0)
			tv.setHeight(height);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);

		layout.addView(tv);
		return tv;
	}

	// ----------------------------------------------------------------------------
	// === ServiceConnection

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Other binders leave rt null and set no content.
		if (!(service instanceof Rt.LocalBinder))
			return;

		rt = ((Rt.LocalBinder) service).getService();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);

		ImageView image = new ImageView(this);
		image.setImageResource(R.drawable.nw_actions_answer);
		image.setFocusable(false);
		layout.addView(image);

		addText(layout, " ", 20);

		addText(layout, rt.rc.str(R.string.IDS_CALLBACK_BANNER_TEXT), 0);

		setContentView(layout);

		// close the banner after 30 seconds
		timer = new CountDownTimer(30000, 30000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// The timer callback moves to the UI thread before it reads the timer field and
				// finishes the activity.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(strIdentity, "timer");
						if (timer != null) // check for concurrency
							doFinish();
					}
				});
			}
		};
		timer.start();

		// The banner is registered only after its content and timer exist.
		rt.callbackBanner = ActivityBanner.this;

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		rt = null;
	}
}
