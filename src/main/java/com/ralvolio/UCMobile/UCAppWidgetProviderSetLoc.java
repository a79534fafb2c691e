/*
 * Draws home-screen widgets that each show one saved location choice and, when tapped, ask
 * UCAppWidgetSetLocService to apply it. setupWidgetSetLoc builds every widget's RemoteViews from
 * its Cfg.LocationWidget entry. An unconfigured widget gets a tap-to-configure intent aimed at Rt.
 * A configured one gets a run intent, and its colours and images depend on whether the current
 * location matches the entry. onUpdate first paints the updated widgets as busy, then arms a
 * repeating alarm through schedule, then asks the service to refresh them. onDeleted removes the
 * stored entries for removed widgets.
 */
package com.ralvolio.UCMobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;

public class UCAppWidgetProviderSetLoc extends AppWidgetProvider
{
    /**
     * Log tag passed to every UcLog.l call in this class.
     */
    private static final String strIdentity = "UC.WidgetProviderSetLoc";
    /**
     * Process-wide counter that each lifecycle callback increments; it only numbers the log
     * headers.
     */
    private static int opNo = 0;
    private static boolean scheduled = false;

    /**
     * Prefers the Cfg held by the running Rt.rt, so unsaved in-memory changes are seen. Otherwise
     * it loads a fresh Cfg from storage, and callers that change it must call save() themselves.
     */
    public static Cfg getCfg(Context context)
    {
        if (Rt.rt != null && Rt.rt.cfg != null)
        {
            return Rt.rt.cfg;
        }
        Cfg cfg = new Cfg(context);
        cfg.load();
        return cfg;
    }

    /**
     * Returns an intent to start configuration.
     */
    private static Intent intentForWidget(Context context, int widgetID)
    {
        Intent it = new Intent("com.ralvolio.UCMobile.ACT_WDG_SETLOC_CFG", null, context, Rt.class);
        // The widget ID goes into the data URI so intents for different widgets are not equal.
        // PendingIntent matching ignores extras, so without this all widgets would share one
        // PendingIntent.
        it.setData(Uri.withAppendedPath(Uri.parse("ucmobile://widget/id/w/"), String.valueOf(widgetID)));
        it.putExtra("com.ralvolio.UCMobile.WDGID", widgetID);
        return it;
    }

    public static boolean hasWidgets(Context context, AppWidgetManager appWidgetManager)
    {
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderSetLoc.class));
        // A null ID array from the manager counts as zero widgets.
        int widgetsNo = appWidgetIds == null ? 0 : appWidgetIds.length;
        return widgetsNo > 0;
    }
    
    /**
     * Only the first set field is checked, in this order. locationId 0 means "follow current" and
     * returns LocFollowCurrent. Any other locationId except -1 must equal LocationId. Otherwise
     * availability (-1 means unset) matches when it is >0 and the location is Available, or 0 and
     * it is not. Otherwise extensionId must equal ExtId. Example: locationId -1, availability 1,
     * Available true gives true; all fields -1 gives false.
     */
    public static boolean isWidgetLocationMatched(Cfg.LocationWidget w, UCCurrentLocation ucCurrentLocationInfo)
    {
        if (ucCurrentLocationInfo == null) return false;
        if (w == null) return false;

        if (w.locationId == 0L)
        {
            return ucCurrentLocationInfo.LocFollowCurrent;
        }
        else if (w.locationId != -1L)
        {
            if (ucCurrentLocationInfo.LocationId == w.locationId)
                return true;
        }
        else if (w.availability != -1)
        {
            if (ucCurrentLocationInfo.Available && w.availability > 0
                || !ucCurrentLocationInfo.Available && w.availability == 0)
                return true;
        }
        else if (w.extensionId != -1L)
        {
            if (ucCurrentLocationInfo.ExtId == w.extensionId)
                return true;
        }
        return false;
    }

    /**
     * An appWidgetId of 0 means every widget of this provider is redrawn. A null manager or cfg is
     * fetched here, so callers may pass null for either.
     */
    public static void setupWidgetSetLoc(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Cfg cfg, boolean busy, UCCurrentLocation ucCurrentLocationInfo, String statusText)    // For each call, set the image defined by the parameters
    {
        UcLog.l(strIdentity, "setupWidgetSetLoc() Param widget ID " + String.valueOf(appWidgetId));

        if (appWidgetManager == null)
        {
            appWidgetManager = AppWidgetManager.getInstance(context);
        }
        if (cfg == null)
        {
            cfg = getCfg(context);
        }

        UCMobileRC rc;
        // Uses Rt's resources when Rt is running. Otherwise the shared instance is given the
        // language from cfg, so rc.str returns text in the configured language.
        if (Rt.rt != null && Rt.rt.rc != null)
        {
            rc = Rt.rt.rc;
        }
        else
        {
            rc = UCMobileRC.instance;
            rc.langCurrent = cfg.langCurrent;
        }

        int[] appWidgetIds;
        if (appWidgetId == 0)
        {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, UCAppWidgetProviderSetLoc.class));
        }
        else
        {
            appWidgetIds = new int[] { appWidgetId };
        }

        for (int i = 0; i < appWidgetIds.length; i++)
        {
            int widgetId = appWidgetIds[i];
            UcLog.l(strIdentity, "setupWidgetSetLoc() widgetId " + String.valueOf(widgetId));

            Cfg.LocationWidget w = cfg.getWidgetLocation(widgetId);

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_set_loc);

            // A widget with no stored entry gets a default entry, which is saved at once. Whether
            // it then shows the configure prompt depends on that new entry's configured flag.
            if (w == null)
            {
                w = new Cfg.LocationWidget();
                cfg.setWidgetLocation(widgetId, w);
                cfg.save();

                /* there is no widget configured. Start configuration screen */
                UcLog.l(strIdentity, "setupWidgetSetLoc() No configuration for the widget, starting configuration screen");
            }

            if (w != null && w.configured)
            {
                boolean match = isWidgetLocationMatched(w, ucCurrentLocationInfo);

                if (busy)
                {
                    UcLog.l(strIdentity, "setupWidgetSetLoc() The widget is being processed");
                }
                else
                {
                    UcLog.l(strIdentity, "setupWidgetSetLoc() The widget is " + (match ? "matched" : "not matched"));
                }

                // While busy, no click intent is set. updateAppWidget replaces the whole view, so
                // any earlier tap action is dropped until the next non-busy update.
                if (!busy)
                {
                    Intent it = new Intent("com.ralvolio.UCMobile.ACT_WDG_SETLOC_RUN", null, context, UCAppWidgetSetLocService.class);
                    it.setData(Uri.withAppendedPath(Uri.parse("ucmobile://widget/id/w/"), String.valueOf(widgetId)));
                    it.putExtra("com.ralvolio.UCMobile.WDGID", widgetId);
    
                    // Request code 0 and flags 0 are used for every widget. The per-widget data
                    // URI keeps the PendingIntents separate.
                    rv.setOnClickPendingIntent(R.id.outer_view, PendingIntent.getService(
                            context, 0, it, 0));
                }

                String sLoc;
                sLoc = w.name;
                if (sLoc == null || sLoc.length() == 0)
                {
                    sLoc = rc.str(R.string.IDS_LOC_WILLBE);
                }
                rv.setTextViewText(R.id.labelDesc, sLoc);

                // Busy shows an empty icon over the "go" background. Otherwise the entry's own
                // image is shown over an on or off background, chosen by match.
                rv.setImageViewResource(R.id.icon, busy ? R.drawable.empty : w.imageId);

                rv.setImageViewResource(R.id.backgroundImage, busy ? R.drawable.wid_setloc_go : match ? R.drawable.wid_setloc_on : R.drawable.wid_setloc_off);
                // Opaque green label for a matching location, opaque white otherwise.
                rv.setTextColor(R.id.labelDesc, match ? 0xFF81FF38 : 0xFFFFFFFF);
            }
            else
            {
                /* The widget is not configured: add onClickPendingIntent to start a configuration service */
                rv.setOnClickPendingIntent(R.id.outer_view, PendingIntent.getService(
                    context, 0, intentForWidget(context, widgetId), 0));
                rv.setTextViewText(R.id.labelDesc, rc.str(R.string.IDS_TAP_TO_CONFIGURE));
                rv.setImageViewResource(R.id.icon, R.drawable.uccm_32);
                rv.setImageViewResource(R.id.backgroundImage, R.drawable.wid_setloc_off);

                UcLog.l(strIdentity, "setupWidgetSetLoc() The widget is not configured, applying skin");
            }

            // Runs after both branches, so a non-empty status text overrides any label set above
            // and is drawn in opaque red.
            if (statusText != null && statusText.length() > 0)
            {
                UcLog.l(strIdentity, "setupWidgetSetLoc() Setting error text: " + statusText);
                rv.setTextViewText(R.id.labelDesc, statusText);
                rv.setTextColor(R.id.labelDesc, 0xFFFF0000);
            }

            // Tell the AppWidgetManager to perform an update on this widget
            appWidgetManager.updateAppWidget(widgetId, rv);
        }
    }
    
    public static void schedule(Context context)
    {
        // Returns without arming anything when the static scheduled flag is set.
        if (scheduled) return;

        long elapsedRealTime = SystemClock.elapsedRealtime();
    
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(BroadcastReceiverWidget.ACT_WIDGET_SCHEDULER_SETLOC, null, appContext, BroadcastReceiverWidget.class);
        // A fixed request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on each
        // call. setRepeating then replaces the existing alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0 /* REQUEST CODE */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        // 10 * 60 * 1000 = 600000 ms, which is ten minutes. The first broadcast fires one interval
        // from now. ELAPSED_REALTIME does not wake a sleeping device.
        long intervalMSec = 10 * 60 * 1000;
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, elapsedRealTime + intervalMSec, intervalMSec, pendingIntent);
    }

    /* Shows every updated widget as busy, schedules the periodic update alarm and then asks the service to refresh the widgets. */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Each callback initialises the logger before logging.
        UcLog.init(context, "iLinkPro");
        String header = "onUpdate " + String.valueOf(++opNo);
        UcLog.l(strIdentity, header);

        if (appWidgetIds != null)
            for (int i = 0, len = appWidgetIds.length; i < len; i++)
            {
                int appWidgetId = appWidgetIds[i];

                // Each listed widget is drawn busy with no location and no status, so it shows the
                // busy skin until the service refreshes it.
                setupWidgetSetLoc(context, appWidgetManager, appWidgetId, null /* cfg */, true /* busy */, null /* ucCurrentLocationInfo */, null /* statusText */);
            }
        
        schedule(context);

        // The service refresh is requested only when an ID array was supplied; the alarm above is
        // armed either way.
        if (appWidgetIds == null)
        {
            UcLog.l(strIdentity, header + ". Widget IDs array is null");
        }
        else
        {
            UCAppWidgetSetLocService.refreshWidgets(context);
        }
    }

    /* This is called every time a widget is deleted */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        UcLog.init(context, "iLinkPro");
        String header = "onDeleted " + String.valueOf(++opNo);
        UcLog.l(strIdentity, header);

        if (appWidgetIds == null)
        {
            UcLog.l(strIdentity, header + ". Widget IDs array is null");
        }
        else
        {
            Cfg cfg = getCfg(context);
            for (int i = 0, len = appWidgetIds.length; i < len; i++)
            {
                UcLog.l(strIdentity, header + ". Widget " + String.valueOf(appWidgetIds[i]));
                
                // Passing null clears the widget's stored entry. All entries are cleared first,
                // and one save after the loop writes them together.
                cfg.setWidgetLocation(appWidgetIds[i], null);
            }
            cfg.save();
        }
    }

    /**
     * onEnabled and onDisabled only log. Nothing is set up or torn down here.
     */
    @Override
    public void onEnabled(Context context)
    {
        UcLog.init(context, "iLinkPro");
        String header = "onEnabled " + String.valueOf(++opNo);
        UcLog.l(strIdentity, header);
    }

    @Override
    public void onDisabled(Context context)
    {
        UcLog.init(context, "iLinkPro");
        String header = "onDisabled " + String.valueOf(++opNo);
        UcLog.l(strIdentity, header);
    }
}
