/*
 * Draws the home-screen widgets and handles the broadcasts that their buttons and alarms send.
 * setupWidget is the single drawing path: a call with complete data stores it in static fields
 * shared by all widget ids, and calls with partial or no data redraw those stored values. Page
 * calls therefore show nothing until a full update has been stored, and an error with nothing
 * stored gets the bare error layout. The widget's initialLayout selects a small layout, a paged
 * layout of four mailboxes, or a list layout; the paged layout's next and prev buttons come back
 * through onReceive and handleWidgetAction. ensureScheduler keeps a repeating alarm whose
 * broadcast calls UCAppWidgetUpdateService.start.
 */
package com.ralvolio.UCMobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.jaltatia.ilinkpro.R;
import com.briveza.log.UcLog;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public class BroadcastReceiverWidget extends BroadcastReceiver
{
    private static final String strIdentity = "UC.ActivityWidgetCtl";

    /**
     * The last values drawn by setupWidget. They are shared by every widget id and reused whenever
     * a call brings no complete data; xunavail turns the location text red.
     */
    private static boolean xunavail;
    private static String xupdating;
    private static String xerrMessage;
    private static String xtitle;
    private static String xtextLocation;
    private static int ximageIdLocation;
    private static int ximageIdLocationSecondary;

    /**
     * Current page for each widget id. Pages are 1-based, with four mailboxes per page in the
     * paged layout.
     */
    private static HashMap< Integer, Integer > xpages = new HashMap< Integer, Integer >();
    /**
     * Mailbox arrays of the last full update, aligned by index so that entry i of each array
     * describes the same mailbox. setupWidget stores the caller's array references as given.
     */
    public static String[] xarMailboxNo = null;
    public static long[] xarMailboxId = null;
    public static int[] xarMailboxImg = null;
    public static String[] xarMailboxText = null;
    public static boolean[] xarMailboxUnavail = null;

    /**
     * Extra keys for the paging intents. Those intents carry a full snapshot of the shown data, so
     * a page change can still be drawn when no update is stored.
     */
    public final static String PARCEL_WID_INT = "WID";
    public final static String PARCEL_PAGE_INT = "PG";
    private final static String ACTION_PAGE_NEXT = "com.ralvolio.UCMobile.WPGNEXT";
    private final static String ACTION_PAGE_PREV = "com.ralvolio.UCMobile.WPGPREV";
    public final static String ACT_WIDGET_REFRESH = "com.ralvolio.UCMobile.REFRESH_WDGT";
    public static final String PARAM_WIDGET_REFRESH_UPDATING_STRING = "PARAM_RC_UPDATING";
    public static final String PARCEL_TITLE_STRING = "TITLE";
    public static final String PARCEL_LOCATION_TEXT_STRING = "LOCTXT";
    public static final String PARCEL_LOCATION_UNAVAIL_BOOL = "LOCUNV";
    public static final String PARCEL_LOCATION_IMG1_INT = "LOCIMG1";
    public static final String PARCEL_LOCATION_IMG2_INT = "LOCIMG2";
    public static final String PARCEL_MBX_NO_AR_STRING = "AMBXNO";
    public static final String PARCEL_MBX_ID_AR_LONG = "AMBXID";
    public static final String PARCEL_MBX_IMAGE_AR_INT = "AMBXIM";
    public static final String PARCEL_MBX_TEXT_AR_STRING = "AMBXTX";
    public static final String PARCEL_MBX_UNAVAIL_AR_BOOL = "AMBXUN";

    /**
     * Action of the repeating alarm set by ensureScheduler, which repeats the same string as a
     * local constant.
     */
    public final static String ACT_WIDGET_SCHEDULER = "com.ralvolio.UCMobile.UPDATE_SCHED";
    /**
     * The set-location widgets' periodic alarm.
     */
    public final static String ACT_WIDGET_SCHEDULER_SETLOC = "com.ralvolio.UCMobile.UPDATE_SCHED_SETLOC";

    private AppWidgetManager appWidgetManager = null;

    /* Shows the widget with its initial layout and only an error text */
    public static void setupWidgetError( int appWidgetId, AppWidgetManager appWidgetManager, Context ctx, String errMessage )
    {
        // Uses the widget's own initialLayout, so only labelNotConfigured and an outer click that
        // opens ActivityMain are filled; no location or mailbox data is shown.
        AppWidgetProviderInfo awpi = appWidgetManager.getAppWidgetInfo( appWidgetId );
        RemoteViews updateViews = new RemoteViews( ctx.getPackageName(), awpi.initialLayout );

        updateViews.setOnClickPendingIntent( R.id.outer_view, PendingIntent.getActivity( ctx, 0, new Intent( ctx, ActivityMain.class ), 0 ) );
        updateViews.setTextViewText( R.id.labelNotConfigured, errMessage );
        appWidgetManager.updateAppWidget( appWidgetId, updateViews );
    }

    /* Shows an error text, reusing the last displayed values if there are any */
    public static void setupWidget( int appWidgetId, AppWidgetManager appWidgetManager, Context ctx, UCMobileRC rc, String textError )
    {
        // All data arguments null and page 0: stored values are redrawn at the stored page. A
        // non-empty textError with nothing stored falls back to setupWidgetError; otherwise the
        // text is expanded and replaces the stored error.
        setupWidget( appWidgetId, appWidgetManager, ctx, rc, null, false, 0, 0, null, 0, null, null, null, null, null, textError );
    }

    /* Shows the given page, reusing the last displayed values */
    public static void setupWidget( int appWidgetId, AppWidgetManager appWidgetManager, Context ctx, UCMobileRC rc, int nextDispPage )
    {
        // Null data with a non-zero page redraws the stored values at that page and stores the
        // page for this widget. A page of 0 here keeps the stored page instead.
        setupWidget( appWidgetId, appWidgetManager, ctx, rc, null, false, 0, 0, null, nextDispPage, null, null, null, null, null, null );
    }

    public static boolean canUseLastUpdate()
    {
        // xLastUpdate is set only when a complete new update is accepted, so true means the stored
        // x-fields hold values that can be drawn.
        return xLastUpdate != 0;
    }

    /* textLocation null above means use last values */
    private static long xLastUpdate = 0;
    /**
     * Wall-clock time of the same update, used only to print the last-update time.
     */
    private static long xLastUpdateDisplay = 0;

    private static String expandErrMessage( String message, UCMobileRC rc, Context ctx )
    {
        // A null or empty text, or a null rc, skips the prefix. handleWidgetAction passes rc as
        // null, so its text is kept as given.
        if ( message == null || message.length() == 0 || rc == null )
            return message;

        // Without a stored update there is no time to print.
        if ( xLastUpdate == 0 )
            return message;

        Date lastUpdateDate = new Date( xLastUpdateDisplay );
        Date nowDate = new Date();
        String date;
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat( ctx.getApplicationContext() );
        String time = timeFormat.format( lastUpdateDate );

        // Same calendar day shows only the time, such as "14:05". An update on another day shows
        // the locale date, a space, and then the time.
        if ( lastUpdateDate.getYear() == nowDate.getYear() && lastUpdateDate.getMonth() == nowDate.getMonth() && lastUpdateDate.getDate() == nowDate.getDate() )
            date = time;
        else
            date = android.text.format.DateFormat.getDateFormat( ctx.getApplicationContext() ).format( lastUpdateDate ) + " " + time;

        // The %s in IDS_WIDGET_LAST_UPDATE is replaced by that date text, and the original message
        // follows after a space.
        message = rc.str( R.string.IDS_WIDGET_LAST_UPDATE ).replace( "%s", date ) + " " + message;
        return message;
    }

    /* The page is saved in xpages and restored when 0, so the caller does not have to track it.
     * When no new values are given, the last ones are reused.
     * An expanded errMessage is saved for later calls that pass null.
     * */
    public static void setupWidget( int appWidgetId, AppWidgetManager appWidgetManager, Context ctx, UCMobileRC rc,
                                    String textLocation, boolean unavail, int imageIdLocation, int imageIdLocationSecondary,
                                    String title,
                                    int nextDispPage,
                                    long[] arMailboxId,
                                    String[] arMailboxNo,
                                    int[] arMailboxImg,
                                    String[] arMailboxText,
                                    boolean[] arMailboxUnavail,
                                    String errMessage )
    {
        // An error cannot be shown beside data when nothing is stored, so the widget falls back to
        // the bare error layout.
        if ( errMessage != null && errMessage.length() > 0 && !canUseLastUpdate() )
        {
            setupWidgetError( appWidgetId, appWidgetManager, ctx, errMessage );
            return;
        }

        // The updating text is refreshed whenever rc is given. It later travels as an extra on the
        // refresh intent.
        if ( rc != null )
            xupdating = rc.str( R.string.IDS_WIDGET_UPDATING );

        // A call counts as a new update only if every data argument is set and imageIdLocation is
        // non-zero; imageIdLocationSecondary and unavail are not checked. Anything less redraws
        // the stored values.
        boolean newUpdate = title != null && textLocation != null && imageIdLocation != 0 && arMailboxNo != null && arMailboxId != null && arMailboxImg != null &&
            arMailboxText != null && arMailboxUnavail != null;

        if ( newUpdate )
        {
            xtitle = title;
            ximageIdLocation = imageIdLocation;
            ximageIdLocationSecondary = imageIdLocationSecondary;
            xtextLocation = textLocation;
            xunavail = unavail;
            xarMailboxNo = arMailboxNo;
            xarMailboxId = arMailboxId;
            xarMailboxImg = arMailboxImg;
            xarMailboxText = arMailboxText;
            xarMailboxUnavail = arMailboxUnavail;

            // Pages are 1-based, so 0 or a negative page on a new update starts at page 1.
            if ( nextDispPage < 1 )
                nextDispPage = 1;

            xpages.put( appWidgetId, nextDispPage );
            // Both timestamps are taken before the error is expanded, so the prefix shows the time
            // of this update.
            xLastUpdate = SystemClock.elapsedRealtime();
            xLastUpdateDisplay = System.currentTimeMillis();
            errMessage = expandErrMessage( errMessage, rc, ctx );
            xerrMessage = errMessage;
        }
        else
        {
            // With nothing stored and no new data there is nothing to draw, so the widget is left
            // unchanged.
            if ( !canUseLastUpdate() )
                return;

            title = xtitle;
            imageIdLocation = ximageIdLocation;
            imageIdLocationSecondary = ximageIdLocationSecondary;
            textLocation = xtextLocation;
            unavail = xunavail;
            arMailboxNo = xarMailboxNo;
            arMailboxId = xarMailboxId;
            arMailboxImg = xarMailboxImg;
            arMailboxText = xarMailboxText;
            arMailboxUnavail = xarMailboxUnavail;

            // Null keeps the last expanded error. Any non-null text, even an empty one, is
            // expanded and replaces it, so an empty string clears the error line.
            if ( errMessage == null )
                errMessage = xerrMessage;
            else
            {
                errMessage = expandErrMessage( errMessage, rc, ctx );
                xerrMessage = errMessage;
            }

            // 0 means keep this widget's stored page, or 1 if there is none. Any other value is
            // stored as given and not clamped here, so a caller must pass a page that exists.
            if ( nextDispPage == 0 )
            {
                if ( xpages.containsKey( appWidgetId ) )
                    nextDispPage = xpages.get( appWidgetId );
                else
                    nextDispPage = 1;
            }
            else
                xpages.put( appWidgetId, nextDispPage );
        }

        // initialLayout decides the layout. The 2x2 not-configured one gives widget2x2 without
        // mailboxes, the resizable 4x4 one gives the list layout, and any other gives the paged
        // widget4x4.
        AppWidgetProviderInfo awpi = appWidgetManager.getAppWidgetInfo( appWidgetId );
        boolean configuredWidget = awpi.initialLayout != R.layout.widget2x2not_configured;
        boolean hasList = awpi.initialLayout == R.layout.widget4x4resizenot_configured;

        RemoteViews updateViews;

        if ( hasList )
            updateViews = new RemoteViews( ctx.getPackageName(), R.layout.widget4x4resize );
        else
            updateViews = new RemoteViews( ctx.getPackageName(), configuredWidget ? R.layout.widget4x4 : R.layout.widget2x2 );

        // The label is set on every call, to an empty string when there is no error, so it is
        // cleared explicitly.
        if ( errMessage != null && errMessage.length() > 0 )
            updateViews.setTextViewText( R.id.labelNotConfigured, errMessage );
        else
            updateViews.setTextViewText( R.id.labelNotConfigured, "" );

        PendingIntent piLoc = PendingIntent.getService( ctx, 0, new Intent( "com.ralvolio.UCMobile.ACT_LOCATION", null, ctx, Rt.class ), 0 );

        // The 2x2 case has no break and falls through to default, so it binds both image32Location
        // and actionLocation. The list layout binds the image and the status label instead.
        switch ( awpi.initialLayout )
        {
            case R.layout.widget4x4resizenot_configured:
                updateViews.setOnClickPendingIntent( R.id.image32Location, piLoc );
                updateViews.setOnClickPendingIntent( R.id.labelStatus, piLoc );
                break;
            case R.layout.widget2x2not_configured:
                updateViews.setOnClickPendingIntent( R.id.image32Location, piLoc );
            default:
                updateViews.setOnClickPendingIntent( R.id.actionLocation, piLoc );
                break;
        }

        updateViews.setTextViewText( R.id.labelStatus, textLocation );
        // ARGB colours: light red when unavailable, opaque white otherwise.
        updateViews.setTextColor( R.id.labelStatus, unavail ? 0xFFFF7777 : 0xFFFFFFFF );

        // A second image id of 0 shows the first resource alone. Otherwise a bitmap from
        // Rt.bitmapMegred, built from both ids, is set.
        if ( imageIdLocationSecondary == 0 )
            updateViews.setImageViewResource( R.id.image32Location, imageIdLocation );
        else
            updateViews.setImageViewBitmap( R.id.image32Location, Rt.bitmapMegred( ctx, imageIdLocation, imageIdLocationSecondary ) );

        /* Setup call back to refresh */
        Intent intentRefresh = new Intent( BroadcastReceiverWidget.ACT_WIDGET_REFRESH, null, ctx, BroadcastReceiverWidget.class );

        if ( xupdating != null )
            intentRefresh.putExtra( BroadcastReceiverWidget.PARAM_WIDGET_REFRESH_UPDATING_STRING, xupdating );

        // Extras do not make PendingIntents distinct, so the data URI with the widget id keeps one
        // refresh intent per widget. FLAG_UPDATE_CURRENT then updates its extras.
        intentRefresh.setData( Uri.withAppendedPath( Uri.parse( "ucmobile://widget/id/" ), String.valueOf( appWidgetId ) ) );
        intentRefresh.putExtra( PARCEL_WID_INT, appWidgetId );
        updateViews.setOnClickPendingIntent( R.id.actionRefresh, PendingIntent.getBroadcast( ctx, 0, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT ) );
        updateViews.setOnClickPendingIntent( R.id.actionDial, PendingIntent.getService( ctx, 0, new Intent( "com.ralvolio.UCMobile.ACT_DIALER", null, ctx, Rt.class ), 0 ) );
        updateViews.setOnClickPendingIntent( R.id.actionLantalk, PendingIntent.getService( ctx, 0, new Intent( "com.ralvolio.UCMobile.ACT_LANTALK", null, ctx, Rt.class ), 0 ) );

        Intent ie = null;
        PendingIntent pie;
        Intent inext = null;
        Intent iprev = null;
        boolean enablePrev = false;
        boolean enableNext = false;
        ActivityWidgetControlLevel12 awc = null;

        // Title, help button and mailboxes are filled only in the two larger layouts.
        if ( configuredWidget )
        {
            updateViews.setTextViewText( R.id.labelUser, title );
            updateViews.setOnClickPendingIntent( R.id.buttonMailboxesHelp, PendingIntent.getActivity( ctx, 0, new Intent( ctx, ActivityWidgetContactsHelp.class ), 0 ) );
            updateViews.setImageViewResource( R.id.buttonMailboxesHelp, R.drawable.nw_calls_unknown );

            if ( hasList )
            {
                // The list's remote adapter, empty view and item click template are set through
                // awc. awc is kept so the list data can be marked changed after the update.
                awc = new ActivityWidgetControlLevel12();

                ie = awc.getUCAppWidgetRemoteViewServiceIntent( ctx );
                ie.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
                ie.setData( Uri.parse( awc.intentToUri( ie, awc.getIntent_URI_INTENT_SCHEME() ) ) ); // This make the intent unique

                awc.setRemoteAdapter( updateViews, appWidgetId, R.id.mailboxes, ie );

                /* Set the empty text view
                 * This view will only be shown when the list view is empty */
                awc.setEmptyView( updateViews, R.id.mailboxes, R.id.empty_view );

                /* Set up the item click template */
                ie = new Intent( "com.ralvolio.UCMobile.ACT_MAILBOX", null, ctx, Rt.class );
                ie.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
                ie.setData( Uri.parse( awc.intentToUri( ie, awc.getIntent_URI_INTENT_SCHEME() ) ) ); // This make the intent unique

                // The data URI built from the intent and its widget-id extra keeps one template
                // per widget, and FLAG_UPDATE_CURRENT refreshes it.
                pie = PendingIntent.getService( ctx, 0, ie, PendingIntent.FLAG_UPDATE_CURRENT );
                awc.setPendingIntentTemplate( updateViews, R.id.mailboxes, pie );
            }
            else
            {
                // Next and prev broadcasts carry the whole drawn snapshot, so handleWidgetAction
                // can rebuild the widget even when no update is stored.
                inext = new Intent( ACTION_PAGE_NEXT, null, ctx, BroadcastReceiverWidget.class );
                iprev = new Intent( ACTION_PAGE_PREV, null, ctx, BroadcastReceiverWidget.class );

                inext.setData( Uri.withAppendedPath( Uri.parse( "ucmobile://widget/id/" ), String.valueOf( appWidgetId ) ) );
                iprev.setData( Uri.withAppendedPath( Uri.parse( "ucmobile://widget/id/" ), String.valueOf( appWidgetId ) ) );

                inext.putExtra( PARCEL_WID_INT, appWidgetId );
                iprev.putExtra( PARCEL_WID_INT, appWidgetId );

                inext.putExtra( PARCEL_TITLE_STRING, title );
                iprev.putExtra( PARCEL_TITLE_STRING, title );
                inext.putExtra( PARCEL_LOCATION_TEXT_STRING, textLocation );
                iprev.putExtra( PARCEL_LOCATION_TEXT_STRING, textLocation );
                inext.putExtra( PARCEL_LOCATION_UNAVAIL_BOOL, unavail );
                iprev.putExtra( PARCEL_LOCATION_UNAVAIL_BOOL, unavail );
                inext.putExtra( PARCEL_LOCATION_IMG1_INT, imageIdLocation );
                iprev.putExtra( PARCEL_LOCATION_IMG1_INT, imageIdLocation );
                inext.putExtra( PARCEL_LOCATION_IMG2_INT, imageIdLocationSecondary );
                iprev.putExtra( PARCEL_LOCATION_IMG2_INT, imageIdLocationSecondary );
                // Both intents carry the current page, and handleWidgetAction adds +1 or -1 to it.
                inext.putExtra( PARCEL_PAGE_INT, nextDispPage );
                iprev.putExtra( PARCEL_PAGE_INT, nextDispPage );
                inext.putExtra( PARCEL_MBX_NO_AR_STRING, arMailboxNo );
                iprev.putExtra( PARCEL_MBX_NO_AR_STRING, arMailboxNo );
                inext.putExtra( PARCEL_MBX_ID_AR_LONG, arMailboxId );
                iprev.putExtra( PARCEL_MBX_ID_AR_LONG, arMailboxId );
                inext.putExtra( PARCEL_MBX_IMAGE_AR_INT, arMailboxImg );
                iprev.putExtra( PARCEL_MBX_IMAGE_AR_INT, arMailboxImg );
                inext.putExtra( PARCEL_MBX_TEXT_AR_STRING, arMailboxText );
                iprev.putExtra( PARCEL_MBX_TEXT_AR_STRING, arMailboxText );
                inext.putExtra( PARCEL_MBX_UNAVAIL_AR_BOOL, arMailboxUnavail );
                iprev.putExtra( PARCEL_MBX_UNAVAIL_AR_BOOL, arMailboxUnavail );

                /* Fill the mailboxes */
                enablePrev = nextDispPage > 1;
                // Prev is enabled from page 2 on. A disabled button gets the grey image and no
                // click intent.
                updateViews.setImageViewResource( R.id.buttonPrev, enablePrev ? R.drawable.navigate_left : R.drawable.navigate_left_bw );

                if ( enablePrev )
                {
                    updateViews.setOnClickPendingIntent( R.id.buttonPrev, PendingIntent.getBroadcast( ctx, 0, iprev, PendingIntent.FLAG_UPDATE_CURRENT ) );
                }

                // Next is enabled while mailboxes remain past this page. With 9 mailboxes, page 2
                // covers indexes 4 to 7, and 2*4=8<9 enables page 3, which holds only index 8.
                enableNext = ( nextDispPage * 4 ) < arMailboxId.length;

                updateViews.setImageViewResource( R.id.buttonNext, enableNext ? R.drawable.navigate_right : R.drawable.navigate_right_bw );

                if ( enableNext )
                {
                    updateViews.setOnClickPendingIntent( R.id.buttonNext, PendingIntent.getBroadcast( ctx, 0, inext, PendingIntent.FLAG_UPDATE_CURRENT ) );
                }

                {
                    /* Four mailboxes per page */
                    int imin = ( nextDispPage - 1 ) * 4;
                    // Example: page 3 gives imin 8 and imax 12. Slots past the array length are
                    // blanked with empty_50 and no text, and they get no click intent.
                    int imax = imin + 4;
                    int k = 0;
 
                    int[] arIdMailbox = new int[] { R.id.mailbox1, R.id.mailbox2, R.id.mailbox3, R.id.mailbox4 };
                    int[] arIdMailboxImg = new int[] { R.id.mailbox1img, R.id.mailbox2img, R.id.mailbox3img, R.id.mailbox4img };
                    int[] arIdMailboxTxt = new int[] { R.id.mailbox1txt, R.id.mailbox2txt, R.id.mailbox3txt, R.id.mailbox4txt };

                    // k indexes the four slot views while i indexes the mailbox arrays.
                    for ( int i = imin; i < imax; ++i, ++k )
                    {
                        boolean empty = i >= arMailboxId.length;

                        updateViews.setImageViewResource( arIdMailboxImg[ k ], empty ? R.drawable.empty_50 : arMailboxImg[ i ] );
                        updateViews.setTextViewText( arIdMailboxTxt[ k ], empty ? "" : arMailboxText[ i ] );

                        if ( !empty )
                        {
                            updateViews.setTextColor( arIdMailboxTxt[ k ], arMailboxUnavail[ i ] ? 0xFFFF7777 : 0xFFFFFFFF );

                            // Appending the mailbox id to the action makes each slot's
                            // PendingIntent distinct. With flags 0, an existing one for the same
                            // action is reused as it is.
                            String s = "com.ralvolio.UCMobile.ACT_MAILBOX" + Long.toString( arMailboxId[ i ] );
                            ie = new Intent( s, null, ctx, Rt.class );
                            ie.putExtra( "com.ralvolio.UCMobile.MBXID", arMailboxId[ i ] );
                            pie = PendingIntent.getService( ctx, 0, ie, 0 );

                            updateViews.setOnClickPendingIntent( arIdMailbox[ k ], pie );
                        }
                    }
                }
            }
        }

        // The views are pushed first; only then is the list data marked changed for the list
        // layout.
        appWidgetManager.updateAppWidget( appWidgetId, updateViews );

        if ( awc != null )
            awc.notifyAppWidgetViewDataChanged( appWidgetManager, appWidgetId, R.id.mailboxes );
    }

    /**
     * elapsedRealtime before which ensureScheduler does nothing. 0 means the alarm has not been
     * set in this process.
     */
    private static long nextScheduled = 0;
    private static long schedulerPeriod()
    {
        // 600 seconds gives a period of 600000 ms.
        return schedulerUpdateRateSeconds() * 1000;
    }

    private static void schedulerMarkLastRun()
    {
        // Each alarm run moves the next due time one period ahead, so ensureScheduler calls within
        // that time return early.
        nextScheduled = SystemClock.elapsedRealtime() + schedulerPeriod();
    }

    public static void ensureScheduler( Context ctx )
    {
        long now = SystemClock.elapsedRealtime();

        // The alarm is treated as set while its due time lies ahead; otherwise it is set again.
        if ( nextScheduled > now )
            return;

        long period = schedulerPeriod();
        nextScheduled = now + period;
        PendingIntent pi;
        final String ACT_SCHEDULER_ACTION = "com.ralvolio.UCMobile.UPDATE_SCHED";
        Context appContext = ctx.getApplicationContext();

        // The same action, receiver and FLAG_UPDATE_CURRENT yield the same PendingIntent, so
        // setting it again replaces the earlier repeating alarm rather than adding one.
        // ELAPSED_REALTIME does not wake the device.
        pi = PendingIntent.getBroadcast( appContext, 0, new Intent( ACT_SCHEDULER_ACTION, null, appContext, BroadcastReceiverWidget.class ),
            PendingIntent.FLAG_UPDATE_CURRENT );
        ( ( AlarmManager )appContext.getSystemService( Context.ALARM_SERVICE ) ).setRepeating( AlarmManager.ELAPSED_REALTIME, nextScheduled, period, pi );
        
    }

    /**
     * Turns a next or prev broadcast into a redraw at the neighbouring page. Any other action is
     * logged and ignored.
     */
    void handleWidgetAction( Intent intent, Context ctx )
    {
        Log.i( strIdentity, "handleWidgetAction() Start" );

        String strAction = intent.getAction();
        int nDirection;
 
        if ( ACTION_PAGE_NEXT.equals( strAction ) )
            nDirection = 1;
        else
        if ( ACTION_PAGE_PREV.equals( strAction ) )
            nDirection = -1;
        else
        {
            Log.e( strIdentity, "handleWidgetAction() Stop, invalid action" );
            return;
        }

        AppWidgetManager mgr = AppWidgetManager.getInstance( ctx );
        int nWidgetId = intent.getIntExtra( BroadcastReceiverWidget.PARCEL_WID_INT, 0 );
        // The page that was shown when the button was built, plus the direction: page 2 with prev
        // gives 1. A missing page extra gives 0 plus the direction.
        int nNextPage = intent.getIntExtra( BroadcastReceiverWidget.PARCEL_PAGE_INT, 0 ) + nDirection;

        // With stored values only the page is passed. Otherwise the snapshot in the extras
        // rebuilds and stores a full update; rc is null, so neither the updating text nor a
        // last-update prefix changes.
        if ( canUseLastUpdate() )
            setupWidget( nWidgetId, mgr, ctx, null, nNextPage );
        else
            setupWidget( nWidgetId, mgr, ctx, null,
                intent.getStringExtra( PARCEL_LOCATION_TEXT_STRING ),
                intent.getBooleanExtra( PARCEL_LOCATION_UNAVAIL_BOOL, false ),
                intent.getIntExtra( PARCEL_LOCATION_IMG1_INT, 0 ),
                intent.getIntExtra( PARCEL_LOCATION_IMG2_INT, 0 ),
                intent.getStringExtra( PARCEL_TITLE_STRING ),
                nNextPage,
                intent.getLongArrayExtra( PARCEL_MBX_ID_AR_LONG ),
                intent.getStringArrayExtra( PARCEL_MBX_NO_AR_STRING ),
                intent.getIntArrayExtra( PARCEL_MBX_IMAGE_AR_INT ),
                intent.getStringArrayExtra( PARCEL_MBX_TEXT_AR_STRING ),
                intent.getBooleanArrayExtra( PARCEL_MBX_UNAVAIL_AR_BOOL ),
                null );

        Log.i( strIdentity, "handleWidgetAction() Stop" );
    }

    @Override
    public void onReceive( Context ctx, Intent intent )
    {
        // Logging is initialised on every broadcast because a receiver can run without any other
        // code having done so first.
        UcLog.init( ctx, "iLinkPro" );

        try
        {
            String strAction = intent.getAction();

            // Broadcasts without an action are ignored.
            if ( strAction == null )
                return;

            UcLog.l( BroadcastReceiverWidget.strIdentity, "onReceive() Action: " + strAction );

            if ( ACTION_PAGE_NEXT.equals( strAction ) || ACTION_PAGE_PREV.equals( strAction ) )
                handleWidgetAction( intent, ctx );
            else
            if ( BroadcastReceiverWidget.ACT_WIDGET_REFRESH.equals( strAction ) )
            {
                // The updating text comes from the extra that setupWidget adds. If the read fails,
                // the text stays null.
                String updating = null;
                try
                {
                    updating = intent.getStringExtra( PARAM_WIDGET_REFRESH_UPDATING_STRING );
                }
                catch ( Exception ex )
                {}

                Context appctx = ctx.getApplicationContext();

                UCAppWidgetProvider.ntfUser( updating, R.drawable.refresh_50, false, appctx );

                if ( appWidgetManager == null )
                    appWidgetManager = AppWidgetManager.getInstance( appctx );

                // The refresh button passes true here; the scheduler path and the user-present
                // path pass false.
                if ( UCAppWidgetUpdateService.hasWidgets( appctx, appWidgetManager ) )
                    UCAppWidgetUpdateService.start( appctx, true );
            }
            else
            if ( ACT_WIDGET_SCHEDULER_SETLOC.equals( strAction ) )
            {
                // The set-location alarm only refreshes those widgets and does not touch
                // nextScheduled.
                UCAppWidgetSetLocService.refreshWidgets( ctx.getApplicationContext() );
            }
            else
            if ( ACT_WIDGET_SCHEDULER.equals( strAction ) )
            {
                // Marking the run first moves nextScheduled ahead, so ensureScheduler calls during
                // this period leave the alarm as it is.
                schedulerMarkLastRun();

                Context appctx = ctx.getApplicationContext();

                if ( appWidgetManager == null )
                    appWidgetManager = AppWidgetManager.getInstance( appctx );

                if ( UCAppWidgetUpdateService.hasWidgets( appctx, appWidgetManager ) )
                    UCAppWidgetUpdateService.start( appctx, false );
            }

        }
        catch ( Exception ex )
        {
            // Exceptions are only logged, and the broadcast then ends without rethrowing.
            UcLog.l( BroadcastReceiverWidget.strIdentity, "Ex: " + ex.toString() );
        }
    }

    /* Fixed update rate of ten minutes */
    private static long schedulerUpdateRateSeconds()
    {
        return 600;
    }


}
