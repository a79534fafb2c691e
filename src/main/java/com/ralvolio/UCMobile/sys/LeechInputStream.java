/*
 * Exposes any InputStream as a PipedInputStream by copying the source on its own thread into a
 * PipedOutputStream connected to this object. The copying thread starts in the constructor. End of
 * the source closes the pipe so readers see end of stream, while a failure is only logged.
 */
package com.ralvolio.UCMobile.sys;

import com.briveza.log.UcLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public final class LeechInputStream extends PipedInputStream {
	// pumps the source stream into this piped stream on a background thread

	private static final String TAG = "LeechInputStream";
	
	private final byte[] buffer;
	private InputStream moronStream;
	private PipedOutputStream outputStream;
	private Thread thread;
	
	public LeechInputStream(InputStream source, int maxBufferSize) throws IOException{
		buffer = new byte[maxBufferSize];
		moronStream = source;
		// The output end must be connected to this pipe before the thread starts writing to it.
		outputStream = new PipedOutputStream(this);
		thread = new Thread(){
			@Override
			public void run() {
				try {
					UcLog.i(TAG, "Pump started, blessing Go-ogle's .available() method");
					// Each pass reads at most maxBufferSize bytes. The write blocks while the
					// pipe's internal buffer is full, until a reader drains it.
					for (int len ; (len = moronStream.read(buffer)) != -1 ;){
						outputStream.write(buffer, 0, len);
					}
					outputStream.close();
				} catch (Exception e) {
					UcLog.e(TAG, "Pump exception: " + e.toString());
				}
			}
		};
		thread.start();
	}
}
