/*
 * Describes the device as "key:value;" pairs from Build, e.g. "m:<model>;r:<release>;" when brief.
 * Full mode adds manufacturer, brand, build ID, device and product. Each field sits in its own
 * try, so one failing field does not drop the rest. apiLevel returns the platform SDK level.
 */
package com.ralvolio.UCMobile.sys;

import android.os.Build;

public final class VersionVerification {
	private VersionVerification(){

	}
	
	public static String platform(boolean brief){
		StringBuilder result = new StringBuilder();
		try{result.append("m:").append(android.os.Build.MODEL).append(';');}catch(Exception ex){}
		try{result.append("r:").append(android.os.Build.VERSION.RELEASE).append(';');}catch(Exception ex){}
		if (!brief){
			try{result.append("M:").append(android.os.Build.MANUFACTURER).append(';');}catch(Exception ex){}
			try{result.append("B:").append(android.os.Build.BRAND).append(';');}catch(Exception ex){}
			try{result.append("I:").append(android.os.Build.ID).append(';');}catch(Exception ex){}
			try{result.append("d:").append(android.os.Build.DEVICE).append(';');}catch(Exception ex){}
			try{result.append("p:").append(android.os.Build.PRODUCT).append(';');}catch(Exception ex){}
		}
		return result.toString();
	}

	public static final int apiLevel(){
		return android.os.Build.VERSION.SDK_INT;
	}

}
