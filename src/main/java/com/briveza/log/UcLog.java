package com.briveza.log;

import android.content.Context;
import android.net.Uri;

import com.briveza.log.logger.UcLogBackend;
import com.briveza.log.logger.UcLogBackendDisk;
import com.briveza.log.logger.UcLogBackendSimple;
import com.briveza.os.DroidTweaks;

public class UcLog {
	private static final long creationTime = System.currentTimeMillis();
	
	private static volatile UcLogBackend logger = null;
	private static volatile UcLogBackendDisk beDisk = null;
	
	private static volatile boolean initialized = false;

	/**
	 * Runs once per process; a null context returns before the guard is set, so a later call with
	 * a context still initializes. Always returns null.
	 */
	public static Object init( Context context, String file ) {
		if ( null == context ) {
			return null;
		}
		if ( initialized ) return null;
		
		initialized = true;
		// The simple backend heads the chain and the disk backend is appended after it, so every
		// message reaches the Android log first.
		logger = ( new UcLogBackendSimple() ).attach( logger );
		
		beDisk = UcLogBackendDisk.tryCreate( context, file );
		if ( null != beDisk ) {
			logger = beDisk.attach( logger ); 
		}
		l( "Logger", "Started" );
		
		return null;
	}
	
	public static void dumpTechInfo( Context context ) {
		uptimeOfLogger();
		d( "LOGGER", DroidTweaks.appVersionAndBuild(context) );
		d( "LOGGER", DroidTweaks.platform(false) );
	}

	public interface PreparePeportCallback {
		/**
		 * Called when report is ready
		 * @param uri form which report may be obtained. When success it is content:// URI (use read permission to open). Otherwize it is null
		 * @param error error summary or null when succeeded
		 */
		void onPrepareReportResults( Uri uri, String error );
	}
	
	/**
	 * Control interface for diskBeckend
	 */
	public interface Backend {
		/** Enable or disable topmost backend */
		boolean setActive( boolean enable );
		/** Returns topmost bechend actiovation state */
		boolean isActive();
		/** Check if backend allows for controls (can be activated and disabled on user request) */
		boolean canControl();
		/** 
		 * Produce all available reports and send them in a call
		 * @return true if started successfully
		 */
		boolean prepareReport( Context context, PreparePeportCallback callback );
	}
	
	public static void flush() {
		if ( null != logger ) {
			logger.flush();
		}
	}

	public static Backend getDiskBackend() {
		return beDisk;
	}
	
	public static boolean getDiskBackendActive() {
		final Backend b = getDiskBackend();
		return null == b ? false : b.isActive();
	}
	
	
	public static void ex( Exception e ) {
		if ( null != logger ) {
			logger.ex( e );
		}
	}
	public static void d( String tag, String msg ) {
		if ( null != logger ) {
			logger.d( tag, msg );
		}
	}
	public static void l( String tag, String msg ) {
		if ( null != logger ) {
			logger.l( tag, msg );
		}
	}
	public static void i( String tag, String msg ) {
		if ( null != logger ) {
			logger.i( tag, msg );
		}
	}
	public static void w( String tag, String msg ) {
		if ( null != logger ) {
			logger.w( tag, msg );
		}
	}
	public static void e( String tag, String msg ) {
		if ( null != logger ) {
			logger.e( tag, msg );
		}
	}
	
	/**
	 * Only a false predicate logs, as a warning under the "!CHECK!" tag.
	 */
	public static void check( boolean pred, String msg ) {
		if ( ! pred ) {
			if ( null != logger ) {
				logger.w( "!CHECK!", msg );
			}
		}
	}
	
	/**
	 * Picks the largest unit whose range holds the uptime and rounds to two decimals, e.g. 90000
	 * ms gives "~1.5m 90000".
	 */
	public static void uptimeOfLogger() {
		final long millis = System.currentTimeMillis() - creationTime;
		final double t;
		final String u;
		if ( millis <= 60000L ) {
			t = millis / 1000.0;
			u = "s";
		}
		else if ( millis <= ( 60L * 60 * 1000 ) ) {
			t = millis / 60000.0;
			u = "m";
		}
		else if ( millis <= ( 24L * 60 * 60 * 1000 ) ) {
			t = millis / 3600000.0;
			u = "h";
		}
		else {
			t = millis / 86400000.0;
			u = "d";
		}
		final double tr = Math.round( t*100.0 )/100.0;
		UcLog.d( "LOGGER", "Uptime: ~" + tr + u + " " + millis );
	}
}
