/*
 * Handles connectivity-change, boot-completed and user-present broadcasts. Connectivity and
 * user-present both run restartIfCrashedOrKilled, which reads the saved Cfg only when Rt.rt is
 * null. Boot-completed calls Rt.serviceStart when Cfg.startOnBoot is set. User-present also
 * refreshes the two widget kinds when any are placed. Each broadcast is handled inside one try
 * block that logs exceptions and always flushes UcLog afterwards.
 */
package com.ralvolio.UCMobile;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.briveza.log.UcLog;

public class BroadcastReceiverMisc extends BroadcastReceiver
{
    private static final String strIdentity = "UC.BroadcastRcvr";
    private AppWidgetManager appWidgetManager = null;

    /**
     * Restarts the service if it is not running, but should have been according to the preferences.
     *
     * @return <code>true</code> if service has been restarted
     *         <code>false</code> if no restart required.
     */
    private boolean restartIfCrashedOrKilled( Context ctx )
    {
        // With a non-null Rt.rt the method returns false at once, without reading the
        // configuration.
        if ( Rt.rt == null )
        {
            Cfg cfg = new Cfg( ctx );

            if ( cfg.load() )
            {
                if ( cfg.loggedIn )
                {
                    UcLog.w( BroadcastReceiverMisc.strIdentity, "onReceive() Improper shutdown, restarting..." );

                    // loggedIn is cleared and saved before the start call, so a later broadcast
                    // that again finds Rt.rt null does not repeat the restart unless loggedIn has
                    // been set again.
                    cfg.loggedIn = false;
                    cfg.save();

                    Rt.serviceStart( ctx, "com.ralvolio.UCMobile.ACT_RESTART" );
                    return true;
                }
            }
            else
                UcLog.w( BroadcastReceiverMisc.strIdentity, "onReceive() Cannot load cfg, exiting..." );
        }
        return false;
    }

    @Override
	public void onReceive( Context ctx, Intent intent )
	{
        // The application context, not the receiver's context, is passed on to logging, Cfg and
        // the widget lookups.
        Context appContext = ctx.getApplicationContext();
        UcLog.init( appContext, "iLinkPro" );

        try
        {
            String strAction = intent.getAction();

            UcLog.d( BroadcastReceiverMisc.strIdentity, "onReceive() Action: " + strAction );

            if ( ConnectivityManager.CONNECTIVITY_ACTION.equals( strAction ) )
                restartIfCrashedOrKilled( appContext );
            else
            if ( Intent.ACTION_BOOT_COMPLETED.equals( strAction ) )
            {
                Cfg cfg = new Cfg( appContext );
                // The load result is only logged. startOnBoot is read even when load returns
                // false, so it then holds whatever Cfg has without a successful load.
                boolean res = cfg.load();

                UcLog.d( BroadcastReceiverMisc.strIdentity, "onReceive() Configuration loaded: " + res );

                if ( cfg.startOnBoot )
                {
                    UcLog.d( BroadcastReceiverMisc.strIdentity, "onReceive() Instant start on boot: let's rock!" );
                    Rt.serviceStart( appContext, "com.ralvolio.UCMobile.ACT_START_ON_BOOT" );
                }
            }
            else
            if ( Intent.ACTION_USER_PRESENT.equals( strAction ) )
            {
                restartIfCrashedOrKilled( appContext );

                // The manager is fetched once and kept in the field for later broadcasts handled
                // by this receiver instance.
                if ( appWidgetManager == null )
                    appWidgetManager = AppWidgetManager.getInstance( appContext );

                if ( UCAppWidgetUpdateService.hasWidgets( appContext, appWidgetManager ) )
                    UCAppWidgetUpdateService.start( appContext, false );

                if ( UCAppWidgetProviderSetLoc.hasWidgets( appContext, appWidgetManager ) )
                    UCAppWidgetSetLocService.refreshWidgets( appContext );
            }
        }
        catch ( Exception ex )
        {
            UcLog.e( BroadcastReceiverMisc.strIdentity, "onReceive() Ex: " + ex.toString() );
        }
        finally
        {
            UcLog.flush();
        }
	}
	
}
