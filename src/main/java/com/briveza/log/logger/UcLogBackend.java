/*
 * Chains logging backends through next. Each public level method first calls this backend's
 * protected hook, then forwards the same call to the next backend. Subclasses must implement lInt.
 * The info, warning, error and debug hooks fall back to it, and exInt logs the exception's
 * toString under the tag EXCEPTION. attach appends this backend to the tail of an existing chain.
 */
package com.briveza.log.logger;

public abstract class UcLogBackend {
	protected UcLogBackend next = null;
	/**
	 * Returns the chain head. For example, a.attach(null) returns a, and b.attach(a) walks to a's
	 * last node, links b after it and returns a.
	 */
	public final UcLogBackend attach( UcLogBackend l ) {
		if ( null == l ) {
			return this;
		}
		UcLogBackend i = l; 
		while ( null != i.next ) {
			i = i.next;
		}
		i.next = this;
		return l;
	}

	protected abstract void lInt(String tag, String msg);

	public final void l(String tag, String msg) {
		lInt( tag, msg );
		if ( null != next ) {
			next.l( tag, msg );
		}
	}
	
	protected void iInt(String tag, String msg) {
		lInt( tag, msg );
	}
	public final void i(String tag, String msg) {
		iInt( tag, msg );
		if ( null != next ) {
			next.i( tag, msg );
		}
	}
	
	protected void wInt(String tag, String msg) {
		lInt( tag, msg );
	}
	public final void w(String tag, String msg) {
		wInt( tag, msg );
		if ( null != next ) {
			next.w( tag, msg );
		}
	}
	
	protected void eInt(String tag, String msg) {
		lInt( tag, msg );
	}
	public final void e(String tag, String msg) {
		eInt( tag, msg );
		if ( null != next ) {
			next.e( tag, msg );
		}
	}
	
	protected void dInt(String tag, String msg) {
		lInt( tag, msg );
	}
	public final void d(String tag, String msg) {
		dInt( tag, msg );
		if ( null != next ) {
			next.d( tag, msg );
		}
	}
	
	protected void exInt( Exception e ) {
		lInt( "EXCEPTION", e.toString() );
	}
	public final void ex( Exception e ) {
		exInt( e );
		if ( null != next ) {
			next.ex( e );
		}
	}
	
	protected void flushInt() {
	}
	public final void flush() {
		flushInt();
		if ( null != next ) {
			next.flush();
		}
	}
	
}
