/*
 * Application class whose attachBaseContext gives UCMobileRCBase its context before any content
 * provider starts. It also offers static helpers for runtime permissions: a check that every
 * listed permission is held, a rolling request-code counter, a plain pass-through to
 * ActivityCompat, a check of result arrays and a filter on result codes. That filter forwards a
 * result to its handler only when the request code lies in the counter's range, so codes from
 * other sources never reach the handler.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The application; holds the runtime permission helpers the screens use.
 */
public class App extends Application
{
	public interface IPermissionCallbackSimple
	{
		void onPermissionResult(boolean granted);
	}

	public interface IPermissionRequest
	{
		void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}

	// Request codes must fit in the lower 16 bits (FragmentActivity rejects others).
	private static final int REQUEST_CODE_FIRST = 0x100;
	private static final int REQUEST_CODE_LAST = 0xFFFF;
	private static int requestCodeNext = REQUEST_CODE_FIRST;

	public App()
	{
		super();
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Content providers are created before onCreate, and they may already need strings.
		UCMobileRCBase.appContext = this;
	}

	static boolean checkPermissionsGranted(Context context, String[] permissions)
	{
		for (String permission : permissions)
		{
			// Stops at the first permission that is not held, so an empty array counts as all
			// granted.
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	static synchronized int getPermissionRequestCode()
	{
		int code = requestCodeNext;
		// The counter wraps back to the first code after handing out the last: 0xFFFF is returned,
		// and 0x100 comes next. Codes therefore stay within 16 bits and never fall below 0x100.
		requestCodeNext = (code >= REQUEST_CODE_LAST) ? REQUEST_CODE_FIRST : code + 1;
		return code;
	}

	static void requestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	static boolean arePermissionResultsAllGranted(int[] grantResults)
	{
		// An empty result means the request was cancelled.
		if (grantResults == null || grantResults.length == 0) return false;
		for (int result : grantResults)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	static void onRequestPermissionsResult(IPermissionRequest handler, int requestCode, String[] permissions, int[] grantResults)
	{
		// A code outside 0x100..0xFFFF was not issued by getPermissionRequestCode, so the result
		// is dropped without calling the handler.
		if (requestCode < REQUEST_CODE_FIRST || requestCode > REQUEST_CODE_LAST) return;
		handler.onPermissionsResult(requestCode, permissions, grantResults);
	}
}
