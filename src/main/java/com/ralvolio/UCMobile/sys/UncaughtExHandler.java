/*
 * Installs on a thread an uncaught-exception handler that writes the thread id and name, the
 * message and each stack frame to UcLog, flushes the log, and then passes the exception to the
 * handler it replaced. Installation happens only when UcLog's disk backend is active. A thread
 * that already has this handler is skipped, so repeated calls do not stack wrappers.
 */
package com.ralvolio.UCMobile.sys;

import android.content.Context;

import com.briveza.log.UcLog;

public class UncaughtExHandler implements Thread.UncaughtExceptionHandler {
	
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Installs on the calling thread.
	 */
	public static void set(Context ctx){
		set(ctx, Thread.currentThread());
	}
	
	public static void set(Context ctx, Thread t){
		UcLog.init(ctx, "iLinkPro");
		if (!UcLog.getDiskBackendActive()) return;
		
		Thread.UncaughtExceptionHandler h = t.getUncaughtExceptionHandler();
		if (h != null && h instanceof UncaughtExHandler) return;
		t.setUncaughtExceptionHandler(new UncaughtExHandler(h));
		UcLog.d("UncaughtExHandler", "Handler set @" + t.getName());
	}
	
	private UncaughtExHandler(Thread.UncaughtExceptionHandler defaultHandler){
		this.defaultHandler = defaultHandler; 
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		StackTraceElement[] elements = e.getStackTrace();
		StringBuilder stack = new StringBuilder();
		stack.append("UncaughtException Thread ").append(t.getId()).append(' ').append(t.getName()).append('\n');
		stack.append(e.getMessage()).append('\n');
		for (int i=0 ; i<elements.length ; i++){
			StackTraceElement el = elements[i];
			stack.append(' ').append(el.getClassName()).append('.').append(el.getMethodName()).append("() at ").append(el.getFileName()).append(':').append(el.getLineNumber()).append('\n'); 
		}
		
		UcLog.e("UC.UncaughtException", stack.toString());
		// The log is flushed before the exception is handed on, because the chained handler may
		// end the process.
		UcLog.flush();

		if (defaultHandler != null)
			defaultHandler.uncaughtException(t, e);
	}

}
