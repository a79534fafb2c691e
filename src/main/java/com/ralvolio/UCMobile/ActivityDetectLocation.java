/*
 * An activity started for a result that binds to the Rt service when created and holds the service
 * reference while connected. It sets no result and shows no content of its own.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

public class ActivityDetectLocation extends Activity implements ServiceConnection {

	private Rt rt = null;

	/**
	 * The request code returns to the caller's onActivityResult when this activity finishes.
	 */
	public static void start(final Activity activity, int requestCode) {
		activity.startActivityForResult(
				new Intent(activity, ActivityDetectLocation.class),
				requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Rt.serviceBind(this, this);
	}

	// ----------------------------------------------------------------------------
	// === ServiceConnection

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Other binders leave rt null.
		if (!(service instanceof Rt.LocalBinder))
			return;

		rt = ((Rt.LocalBinder) service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		rt = null;
	}
}
