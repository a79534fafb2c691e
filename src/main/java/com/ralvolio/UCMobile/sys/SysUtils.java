/*
 * Runtime helpers for a Context. They run a Runnable in the background through AsyncTask, and
 * decide whether the app counts as debuggable from its manifest flag or its version name, or as a
 * debug build from its signing certificate.
 */
package com.ralvolio.UCMobile.sys;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;

import com.ralvolio.UCMobile.base.Convert;

public class SysUtils {
	/**
	 * Runs r off the calling thread with no result or progress reporting.
	 */
	public static final void runAsync(final Runnable r){
		new AsyncTask<Object, Object, Object>(){
			@Override
			protected Object doInBackground(Object... params) {
				r.run();
				return null;
			}	
		}.execute();
	}
	
	public static boolean debuggable(Context ctx){
		if (ctx == null) return false;
		try {
			PackageInfo pkgInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			boolean debuggableByAndroid = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
			if (debuggableByAndroid)
				return true;
			// Without the manifest flag, an odd positive third part of versionName counts as
			// debuggable, e.g. "2.3.7" gives true and "2.3.8" gives false. A part that is zero or
			// non-numeric gives false, as does any exception.
			String[] m = pkgInfo.versionName.split("\\.");
			if (m.length >= 3){
				int patchIx = Convert.tryParseInt(m[2], 0);
				if (patchIx > 0)
					return (patchIx & 1) > 0;
			}
		} catch (Exception e) {
		}
		return false;
	}

	protected static final int DEBUG_SIGNATURE_HASH = -231127946;

	public static boolean isDebugBuild(Context context) {
		try {
			// Returns true when any signing certificate's hashCode equals DEBUG_SIGNATURE_HASH. A
			// missing package is printed and gives false.
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			for(int i = 0; i < signatures.length; i++)
				if (signatures[i].hashCode() == SysUtils.DEBUG_SIGNATURE_HASH) return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
}
