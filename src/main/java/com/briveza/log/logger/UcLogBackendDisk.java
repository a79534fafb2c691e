/*
 * Appends formatted log lines to a file in the app's data directory, rotates that file into a
 * single previous file once a size limit is passed, and zips both into a report on request.
 * tryCreate builds the paths and reads the persisted on/off flag; init then starts a monitor
 * thread that closes the buffered writer after five idle seconds and rotates. Writing, closing the
 * writer, rotating and copying for a report all hold the instance lock, coordinating writer,
 * currentLogSize and canRotate. prepareReport runs the copy-and-compress work on its own thread
 * and answers through a callback that is used at most once.
 */
package com.briveza.log.logger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.briveza.log.UcLog;
import com.briveza.os.ContentPublisher;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.util.Calendar;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UcLogBackendDisk extends UcLogBackend implements UcLog.Backend {
	private static final String TAG = "UcLogBackendDisk";
	private static final String NULL_PLACEHOLDER = "<null>";
	private static final String REPORT_FILE_EXT = ".report";
    /**
     * Compared with currentLogSize, which counts characters written rather than encoded bytes.
     */
    private static final long LOG_SIZE_LIMIT = 4*1024L*1024L;	// Overall data written with switch to previous file
	
	final private String appName;
	/**
	 * These three paths are set only by tryCreate.
	 */
	private String pathMain = null;
	private String pathBack = null;
	private String pathFlag = null;

	protected boolean isDebugPackage = false;
	/**
	 * True when the flag file or the main log already existed when tryCreate ran.
	 */
	protected boolean didLoggingEver = false;
	
	/**
	 * When false, log and exInt drop every message; init and setActive set it.
	 */
	private volatile boolean active = false;
	/**
	 * Opened lazily by log in append mode, and closed by the idle monitor, flushInt or report
	 * preparation.
	 */
	private volatile Writer writer = null;
	private volatile Thread monitor = null;
	/**
	 * SystemClock.uptimeMillis of the last successful write, used for the five-second idle test.
	 */
	private volatile long lastWrite;
	/**
	 * Seeded from the file length in init, increased per line, and reset to zero on rotation.
	 */
	private volatile long currentLogSize = 0;

	/**
	 * Non-null while a report is being prepared, so a second prepareReport call is refused.
	 */
	private volatile Thread threadSendLogs = null;
	private volatile UcLog.PreparePeportCallback callbackSendLogs = null;
	/**
	 * Cleared while the previous log is copied outside the lock; logRotateWithLimit then skips
	 * rotation without resetting the size, so rotation is retried later.
	 */
	private volatile boolean canRotate = true;

	
	////////////////////////////////////////////////////////////////////////
	//
	//              INITIALIZATION
	//
	////////////////////////////////////////////////////////////////////////
	
	private UcLogBackendDisk( String appName ) {
		this.appName = appName.trim();
	}
	
	@SuppressWarnings("resource")
	public static UcLogBackendDisk tryCreate( Context context, String fileName ) {
		// A leftover report zip is removed up front; failures are ignored.
		try {
			File f = new File( getReportPath(context, fileName) );
			if ( f.exists() ) {
				f.delete();
			}
		} catch ( Exception e ) {
			// ignore
		}
		UcLogBackendDisk r;
		r = new UcLogBackendDisk( fileName );

		// Activation defaults to on unless the flag file says otherwise.
		r.isDebugPackage = true;
		boolean activate = r.isDebugPackage;
		
		try {
			Environment.getExternalStorageState();
			
			// Internal storage directory
			File sd = null;
			try {
				// Logs live in the app's private data directory; if the package lookup fails, sd
				// stays null and creation is abandoned.
				sd = new File( context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).applicationInfo.dataDir );
			} catch ( Exception e ) {
				// ignore
			}
			if ( null != sd ) {
				Log.w( TAG, "Using data directory: " + sd.getAbsolutePath() );
			}
			
			if ( null == sd ) {
				Log.w( TAG, "No suitable log storage, exiting" );
				return null;
			}
			
			final String path = sd.getAbsolutePath();
			// With fileName "app" and data directory D, this gives D/app.log, D/app-prev.log and
			// D/app.cfg.
			r.pathMain = path + "/" + fileName + ".log";
			r.pathBack = path + "/" + fileName + "-prev.log";
			r.pathFlag = path + "/" + fileName + ".cfg";

						
			//===	Previous data considerations
						
			final File fileState = new File( r.pathFlag );
			final File fileLog = new File( r.pathMain );
			r.didLoggingEver = fileState.exists() || fileLog.exists();
			
			
			//=== Decide if Debug Logging is active now 
			
			if ( fileState.exists() && ( fileState.length() > 0 ) ) {
				FileReader reader = new FileReader( r.pathFlag );
				int rc;
				try {
					rc = reader.read();
				} finally {
					reader.close();
				}
				// Only the first character of the flag file counts: '1' activates, any other
				// character deactivates. An empty or missing file keeps the default of true.
				activate = '1' == rc;
			}
		} catch ( Exception e ) {
			Log.w( TAG, e.toString() );
			return null;
		}
		
		// canControl returns true in this class.
		if ( ! r.canControl() ) {
			Log.i( TAG, "Not allowed" );
			return null;
		}
		
		// If init fails, the backend is discarded and null is returned; a successful active start
		// writes a separator line.
		if ( r.init( activate ) ) {
		    if ( activate ) {
		        r.log( '=', "--------------", "--------------" );
		    }
		}
		else {
			Log.e( TAG, "Failed to initialize" );
			r = null;
		}
		
		return r;
	}
	
	////////////////////////////////////////////////////////////////////////
	//
	//              REPORTS
	//
	////////////////////////////////////////////////////////////////////////
	
	private static String getReportName( String fileName ) {
		return fileName + REPORT_FILE_EXT;
	}

	private static String getReportPath( Context context, String fileName ) {
		// ContentPublisher resolves the same name in getUriForName, so the URI handed to the
		// callback points at this zip.
		return ContentPublisher.getPathForName( context, getReportName( fileName ));
	}
	
	public static final String ERR_NO_LOGS = "No logs";
	public static final String ERR_CANNOT_COMPRESS = "Cannot compress";
	
	/**
	 * The callback is cleared after one error report; an exception thrown by the callback is
	 * logged and not propagated.
	 */
	private void sendLogsReportError( String msg ) {
		try {
			if ( null != callbackSendLogs ) {
				callbackSendLogs.onPrepareReportResults( null, msg );
				callbackSendLogs = null;
			}
		} catch ( Exception e ) {
			Log.e( TAG, "Cannot report send logs error", e );
		}
	}
	
	
	/**
	 * Copies in 64 KiB chunks until read returns 0 or less, overwriting dst, and closes both
	 * streams even when a read or write fails.
	 */
	public void copy( File src, File dst ) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = null;

	    byte[] buf = new byte[64*1024];
	    try {
	        out = new FileOutputStream(dst);
		        while ( true ) {
	            int len = in.read(buf);
	            if ( len <= 0 ) break;
	            out.write(buf, 0, len);
	        }
	    } finally {
	        in.close();
	        if ( null != out ) out.close();
	    }
	}

    private void doSendLogsInt( File tmpLog, File tmpBack, Context context ) throws IOException {
        Log.d( TAG, "SendLogs: Checking" );

        final File tmpDst = new File( getReportPath(context, appName) );
        
        // Stale copies are removed so the length checks below reflect only this run.
        if ( tmpLog.exists() ) tmpLog.delete();
        if ( tmpBack.exists() ) tmpBack.delete();
        if ( tmpDst.exists() ) tmpDst.delete();

        final File logMain = new File( pathMain );
        
        synchronized ( UcLogBackendDisk.this ) {
            try {
                // Forced close pushes buffered lines to disk before the copy.
                closeWriter(false, true);
                
                // Uses a 1 MiB threshold instead of the usual 4 MiB. If 1.5 MiB has been counted
                // since the last rotation, the main log moves to the previous file first and the
                // main copy starts empty.
                logRotateWithLimit( 1024L*1024L );
                
                if ( logMain.exists() ) {
                    copy( logMain, tmpLog );
                }
                
            } catch ( Exception e ) { }
            
            // Do not allow log file rotate while it is copies
            // Even if limit was reached
            
            // TODO Merge with previous sync. But be careful with reentrancy 
            
            canRotate = false;
        }
        
		// Runs outside the lock while canRotate is false, so no rotation can rename or delete the
		// previous file during the copy.
		try {
            final File logPrev = new File( pathBack );
            if ( logPrev.exists() ) {
                copy( logPrev, tmpBack );
			}
		} catch ( Exception e ) {
			// ignore
		}
        // Rotation is re-enabled whether or not the copy succeeded.
        canRotate = true;
        
		// Only non-empty copies are zipped, the main log first and then the previous one.
		Vector<File> inputs = new Vector<File>(2);
		if ( tmpLog.length() > 0 ) {
			inputs.add(tmpLog);
		}
		if ( tmpBack.length() > 0 ) {
			inputs.add(tmpBack);
		}
		
		if ( 0 == inputs.size() ) {
			Log.d( TAG, "SendLogs: No logs" );
			sendLogsReportError( ERR_NO_LOGS );
			return;
		}
		
		Log.d( TAG, "SendLogs: Compressing" );
        // Each entry is named after its temporary copy, for example app.logReport.
        FileOutputStream dest = new FileOutputStream( tmpDst.getAbsolutePath() );
        ZipOutputStream zout = new ZipOutputStream( new BufferedOutputStream(dest) );
        byte data[] = new byte[64*1024];
        FileInputStream fin = null;
        try {
    		for ( int i = 0; i < inputs.size(); i++ ) {
    		    // The previous entry's stream is closed before the next one is opened; the finally
    		    // block closes the last one.
    		    if ( null != fin ) fin.close();
    			final String aname = inputs.get(i).getName();
    			Log.d( TAG, "SendLogs: Compressing: " + aname );
    			fin = new FileInputStream( inputs.get(i) );
       			ZipEntry entry = new ZipEntry( aname );
                zout.putNextEntry(entry);
                int count;
                long total = 0;
                while( (count = fin.read(data)) > 0 ) {
                	total += count;
                     zout.write(data, 0, count);
                }
                Log.d( TAG, "SendLogs: Bytes compressed: " + total );
                zout.closeEntry();
    		}
        } finally {
       		zout.close();
            dest.close();
            if ( null != fin ) fin.close();
        }
		final long compressedSize = tmpDst.length();
		Log.d( TAG, "SendLogs: Total compressed size: " + compressedSize );
		
		// A zero-length zip is treated as a failure and reported through the callback.
		if ( compressedSize <= 0 ) {
		    // Compressed image is empty
			Log.d( TAG, "SendLogs: Empty compressed image" );
			sendLogsReportError( ERR_CANNOT_COMPRESS );
			return;
		}

		// Without a callback, nobody could fetch the zip, so it is deleted.
		if ( null != callbackSendLogs ) {
			try {
				final Uri uri = ContentPublisher.getUriForName( context, getReportName(appName) );
			    callbackSendLogs.onPrepareReportResults( uri, null );

			} catch ( Exception e ) {
				Log.e( TAG, "SendLogs: Error on callback.", e );
			}
		} else {
			Log.e( TAG, "SendLogs: No callback" );
			tmpDst.delete();
		}
    }

    /**
     * Temporary copies sit beside the logs with "Report" appended, for example D/app.logReport.
     * Any exception from doSendLogsInt reaches the callback as an error string. The copies are
     * deleted afterwards, and threadSendLogs is cleared last so that a new report can start.
     */
    private void doSendLogs( Context context ) {
		Log.d( TAG, "SendLogs: Start" );

        final String fltMain = pathMain + "Report";
		final String fltBack = pathBack + "Report";

		final File tmpLog = new File( fltMain );
        final File tmpBack = new File( fltBack );
		
        try {
    		doSendLogsInt( tmpLog, tmpBack, context );
		} catch ( Exception e ) {
			Log.e( TAG, "Cannot send logs", e );
			sendLogsReportError( e.toString() );
		}

		if ( tmpLog.exists() ) {
			tmpLog.delete();
		}
		if ( tmpBack.exists() ) {
			tmpBack.delete();
		}
		
		threadSendLogs = null;
		Log.d( TAG, "SendLogs: Stop" );
    }
    
	//===  Implementation of UcLog.Backend interface
	@Override
	public boolean prepareReport( final Context context, UcLog.PreparePeportCallback callback ) {
		// Checking and creating the thread under the lock lets only one report run at a time.
		synchronized ( UcLogBackendDisk.this ) {
			if ( threadSendLogs != null ) {
				return false;
			}
			threadSendLogs = new Thread() {
				@Override
				public void run() {
					doSendLogs( context );
				}
			};
		}
		
		// The callback is stored before start, so the worker thread sees it.
		callbackSendLogs = callback;
		threadSendLogs.start();
		
		return true;
	}
	
	/**
	 * Seeding currentLogSize from the existing file carries the limit across runs, and a main log
	 * of at least 2 MiB is rotated at startup. The monitor thread starts even when logging is
	 * inactive. Returns false only if an exception is thrown.
	 */
	private boolean init( boolean activate ) {
		boolean r = false;
		try {
			final File logMain = new File( pathMain );
			currentLogSize = logMain.exists() ? logMain.length() : 0;

			logRotateWithLimit( 2L*1024L*1024L );
			
			this.active = activate;
			monitor = new Thread() {
				@Override
				public void run() {
					doMonitor();
				}
			};
			monitor.setName( "Logs.Disk.Mon" );
			monitor.start();
			r = true;
		} catch ( Exception e ) {
			Log.e( TAG, "Initialization failed", e );
		}
		return r;
	}
	
	@Override
	public boolean isActive() {
		return active;
	}
	
	@Override
	public boolean setActive( boolean activate ) {
		if ( ! canControl() ) return false;
		
		final String marker = activate ? "------------->" : "<-------------";

		// log drops everything once active is false. So the off marker is written and flushed
		// before disabling, and the on marker only after enabling.
		if ( ! activate ) {
			// Write logging-off mark. Make writer flush right now
			log( '=', marker, marker );
			flush();
		}
		
		this.active = activate;
		
		// TODO race problem with monitor thread here
		
		if ( activate ) {
			log( '=', marker, marker );
		}
		
		try {
			// Overwrites the flag file with the single character '1' or '0' that tryCreate reads
			// back. A write failure is only logged, and the method still returns true.
			FileWriter flag = new FileWriter( pathFlag, false );
			try {
				flag.write( this.active ? '1' : '0' );
				flag.flush();
			} finally {
				flag.close();
			}
		} catch ( Exception e ) {
			Log.e( TAG, e.toString() );
		}
		return true;
	}

	
	////////////////////////////////////////////////////////////////////////
	//
	//              WRITE PROCESS
	//
	////////////////////////////////////////////////////////////////////////

	private void closeWriter( boolean rotate ) {
		// A non-forced close happens only after five idle seconds.
		closeWriter( rotate, false );
	}
	
	/**
	 * Closes when forced or when more than 5000 ms have passed since the last write. Rotation
	 * happens only after a close, so the main file is never renamed while a writer holds it.
	 * Callers hold the instance lock.
	 */
	private void closeWriter( boolean rotate, boolean force ) {
		if ( null != writer ) { // double-check
			if ( force 
					|| ( ( SystemClock.uptimeMillis() - lastWrite ) > 5000L ) ) 
			{
				try {
					// Keep in mind that we can be asynchronously killed  
					// - so we'd leave the writer open
					writer.flush();
					writer.close();
				} catch ( Exception e ) {
				}
				
				writer = null;
				if ( rotate ) {
					logRotate();
				}
			}
		}
	}

	/**
	 * Every 3 seconds, if a writer is open, takes the lock and closes and rotates when idle. The
	 * loop ends when log sets monitor to null after a write failure or when the sleep is
	 * interrupted.
	 */
	private void doMonitor() {
		Log.i( TAG, "Monitor started" );
		try {
			while ( null != monitor ) {
				Thread.sleep( 3000 );
				if ( null != writer ) {
					synchronized ( this ) {
						closeWriter( true ); // also clear monitor here?
					}
				}
			}
		} catch ( Exception e ) {
		}
		Log.w( TAG, "Monitor stopped" );
	}
	
	// Call inside synchronized(this) 
	// ret:false only in case of error
	private boolean logRotate() {
		return logRotateWithLimit( LOG_SIZE_LIMIT );
	}

	// Call inside synchronized(this) 
	// ret:false only in case of error
	private boolean logRotateWithLimit( long logSizeLimit ) {
		// Explicit check for size to reduce number of monitor thread locks 
		if ( currentLogSize < logSizeLimit ) { 
			return true; // no rotation
		}

		if ( ! canRotate ) {
			return true; // we're asked not to rotate
		}
		
		boolean r = false;
		try {
			// Renaming main over the just-deleted previous file keeps at most two files; the next
			// log call creates a fresh main file.
			currentLogSize = 0;
			
			final File logMain = new File( pathMain );
			final File logPrev = new File( pathBack );
			
			if ( logPrev.exists() ) {
				logPrev.delete();
			}
			logMain.renameTo( logPrev );
			r = true;
		} catch ( Exception e ) {
			Log.e( TAG, "logRotate() ex: " + e.toString() );
		}
		return r;
	}

	@Override
	protected void flushInt() {
		// TODO Sync should be done another way - to be sure that message will be written before done
        if ( null == writer ) {
            return;
        }
        // Rechecked under the lock because the monitor or log may have changed the writer. Closing
        // here means the next log call reopens the file in append mode.
        synchronized ( UcLogBackendDisk.this ) {
            if ( null != writer ) {
                try {
                    writer.flush();
                    writer.close();
                } catch ( Exception e ) {
                    // ignore
                }
                writer = null;
            }
        }
	}

	
	/**
	 * Lines look like "14:05:09.042 [D]   1a Tag : msg" after a month/day prefix. Fields are
	 * zero-padded and milliseconds take three digits, so 42 becomes "042". Nothing is written when
	 * inactive or after monitor has been cleared.
	 */
	private void log( char prio, String tag, String msg ) {
    	if ( ! active ) return;
    	if ( null == monitor ) return;
    	try {
			final String threadId = Long.toHexString( Thread.currentThread().getId() );
			
			Calendar c = Calendar.getInstance();
			int month = 0 + c.get(Calendar.MONTH) + 1; // 1-based month
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			int sec = c.get(Calendar.SECOND);
			int ms = c.get(Calendar.MILLISECOND);

			// The capacity estimate is the tag length plus 35 for the fixed fields.
			final StringBuilder tssb = new StringBuilder( ( null != tag ? tag.length() : 0 ) + 35 );
			if ( month < 10 ) tssb.append( '0' );
			tssb.append( month );

			tssb.append( '/' );
			
			if ( day < 10 ) tssb.append( '0' );
			tssb.append( day );

			tssb.append(' ');
			
			if ( hour < 10 ) tssb.append( '0' );
			tssb.append( hour );

			tssb.append( ':' );
			
			if ( minute < 10 ) tssb.append( '0' );
			tssb.append( minute );

			tssb.append(':');
			
			if ( sec < 10 ) tssb.append( '0' );
			tssb.append( sec );

			tssb.append('.');
			
			if ( ms < 10 ) tssb.append( '0' );
			if ( ms < 100 ) tssb.append( '0' );
			tssb.append( ms );

			tssb.append(" [");
			tssb.append(prio);
			tssb.append("] ");
			
			// The hex thread id is left-padded with spaces to four characters, so "1a" becomes "
			// 1a".
			for ( int l = threadId.length(); l < 4; l++ ) {
				tssb.append(' ');
			}
			tssb.append( threadId );
			tssb.append(' ');
			if ( null != tag && tag.length() > 0 ) {
				tssb.append( tag );
				tssb.append(' ');
			}
			
			tssb.append( ": " );
			
			final String timesmp = tssb.toString();
			
			synchronized( UcLogBackendDisk.this ) {
				try {
					if ( null == writer ) {
						// Append mode keeps earlier content across reopenings.
						writer = new BufferedWriter( new FileWriter(pathMain, true) );
					}

					// Replaced before counting, so the size arithmetic never sees null.
					if ( msg == null ) {
						msg = NULL_PLACEHOLDER;
					}
						
					writer.write( timesmp );
					writer.write( msg );
					writer.write( '\n' );

					// Counts characters, including the newline, toward the rotation limit.
					currentLogSize += ( timesmp.length() + msg.length() + 1 );
					
					lastWrite = SystemClock.uptimeMillis();
				} catch ( Exception e ) {
					// Any write failure clears monitor, which disables all further logging and
					// ends the monitor loop.
					monitor = null;
				}
			}
		} catch ( Exception e ) {
		}
	}
	
	/**
	 * Priority marks are 'i' for info and generic messages, 'D' for debug, 'E' for error, '!' for
	 * warning and '*' for exceptions.
	 */
	@Override
	protected void iInt(String tag, String msg) {
		log( 'i', tag, msg );
	}
	@Override
	protected void dInt(String tag, String msg) {
		log( 'D', tag, msg );
	}
	@Override
	protected void lInt(String tag, String msg) {
		log( 'i', tag, msg );
	}
	@Override
	protected void eInt(String tag, String msg) {
		log( 'E', tag, msg );
	}
	@Override
	protected void wInt(String tag, String msg) {
		log( '!', tag, msg );
	}
	@Override
	protected void exInt( Exception e ) {
		// Checks early so no stack trace is rendered when the line would be dropped anyway. The
		// trace is printed into memory and logged under the tag Exception.
		if ( ! active ) return;
    	if ( null == monitor ) return;
		// Convert exception to string
		final ByteArrayOutputStream bos = new ByteArrayOutputStream( 256 );
		final PrintStream ps = new PrintStream( bos );
		e.printStackTrace(ps);
		ps.flush();
		ps.close();
		// Log
		log( '*', "Exception", bos.toString() );
	}

	@Override
	public boolean canControl() {
		return true;
	}
}
