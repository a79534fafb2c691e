/*
 * Abstract, unbindable service layer over UCBaseService. It allows autoconnect whenever Rt.rt
 * reports loggedIn, logs socket lines and UMST error lines, and returns the UMST logout command
 * before a disconnect. The static getCfg and getRc reuse Rt.rt's config and resources when
 * present; otherwise they load a fresh Cfg and take the UCMobileRC singleton.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.briveza.log.UcLog;

abstract public class UCWidgetService extends UCBaseService
{
	protected volatile boolean workDone = false;
	protected volatile boolean instanceUsed = false;
	
	protected volatile Thread thread = null;
	protected volatile boolean stopped = false;
	
	protected volatile boolean authorized = false;
	
	
	@Override
	protected boolean canAutoconnect()
	{
		if ( (Rt.rt != null) && Rt.rt.loggedIn ) return true;
		else return super.canAutoconnect();
	}

	public void ThreadSocketLog(ThreadSocket threadSocket, String text)
	{
		UcLog.i(this.toString(), "ThreadSocket: " + text);
	}
	
	public String ThreadSocketBeforeDisconnect(ThreadSocket threadSocket)
	{
		UcLog.i(this.toString(), "ThreadSocketBeforeDisconnect");
		// umst must already be set by completeConnectUmstServer before the socket asks for this.
		return this.umst.LogoutCmd();
	}


	public void umstLog(boolean isError, String logLine)
	{
		if (isError)
		{
			UcLog.e(this.toString(), "UMST err: " + logLine);
		}
	}


	@Override
	public boolean ThreadSocketCustomHeartbeat(ThreadSocket threadSocket)
	{
		return false;
	}


	public static Cfg getCfg(Context ctx)
	{
		Cfg cfg = null;
		
		if ( (Rt.rt != null) && (Rt.rt.cfg != null) ) cfg = Rt.rt.cfg;
		else
		{
			cfg = new Cfg(ctx);
			cfg.load();
		}
		
		return cfg;
	}
	
	public static UCMobileRC getRc(Cfg cfg)
	{
		UCMobileRC rc = null;
		
		if ( (Rt.rt != null) && (Rt.rt.rc != null) ) rc = Rt.rt.rc;
		else
		{
			rc = UCMobileRC.instance;
			// This writes the shared singleton, so the language applies to every holder of
			// UCMobileRC.
			rc.langCurrent = cfg.langCurrent;
		}
		
		return rc;
	}

	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null refuses binding; the service can only be started.
		return null;
	}
	
}
