/*
 * Forwards each level to the matching android.util.Log call with the caller's tag; generic and
 * info messages both use Log.i. Exceptions go to Log.e under a fixed tag, with the stack trace
 * attached.
 */
package com.briveza.log.logger;

import android.util.Log;

/** This logger simply passes errors, warnings and messages to the Android log */
public class UcLogBackendSimple extends UcLogBackend {
	@Override
	protected void lInt(String tag, String msg) {
		Log.i( tag, msg ); 
	}
	@Override
	protected void dInt(String tag, String msg) {
		Log.d( tag, msg ); 
	}
	@Override
	protected void iInt(String tag, String msg) {
		Log.i( tag, msg ); 
	}
	@Override
	protected void wInt(String tag, String msg) {
		Log.w( tag, msg ); 
	}
	@Override
	protected void eInt(String tag, String msg) {
		Log.e( tag, msg ); 
	}
	@Override
	protected void exInt( Exception e ) {
		Log.e( "UC.Exception", "Exception!", e ); 
	}
}
