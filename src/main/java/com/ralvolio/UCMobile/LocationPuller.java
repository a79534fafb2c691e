/*
 * Gets one location fix for an activity by listening to the GPS and network providers at the same
 * time, and reports a single final result through IResult on the UI thread. A GPS fix is reported
 * directly, and so is a network fix when GPS is not running. When GPS is running, a network fix is
 * only kept and reveals a button in a wait dialog, and pressing that button reports the kept fix.
 * The pull counts as finished once the callback is cleared under the object's lock, so later fixes
 * and clicks do nothing. The cancel button, dismissing the dialog and every reported result all
 * end in stop, which removes both listeners and closes the dialog.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaltatia.ilinkpro.R;

public class LocationPuller
{
    private Activity activity;
    private LocationManager locman;

    private boolean locProviderGps = false;
    private boolean locProviderNet = false;

    /**
     * Volatile because stop reads it from listener threads while the UI thread writes it; it is
     * set to null after dismissal.
     */
    private volatile AlertDialog dialog = null;
    private TextView dialogView1 = null;
    private Button dialogView2 = null;

    private Rt rt;

    /**
     * Network fixes go through onLocationPre, which only holds them while GPS is also registered.
     */
    private LocationListener listenerNet = new LocationListener()
    {
       @Override
       public void onLocationChanged(Location location)
       {
           onLocationPre(location);
       }
       @Override
       public void onProviderDisabled(String provider) {}
       @Override
       public void onProviderEnabled(String provider) {}
       @Override
       public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * A GPS fix always goes straight to onLocationFinal.
     */
    private LocationListener listenerGps = new LocationListener()
    {
       @Override
       public void onLocationChanged(final Location location)
       {
           onLocationFinal(location);
       }
       @Override
       public void onProviderDisabled(String provider) {}
       @Override
       public void onProviderEnabled(String provider) {}
       @Override
       public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    public interface IResult
    {
        public void onLocationPullerResult(LocationPuller lp, final Location location, final boolean finalResult);
    }
    /**
     * Non-null while a pull runs; onLocationFinal and stop set it to null, after which no further
     * result is reported.
     */
    private volatile IResult callback;

    /**
     * Last network fix kept while waiting for GPS; forceNetLocation reports it.
     */
    private volatile Location locationNet = null;

    /**
     * Can run several times, because the cancel button, the dismiss listener and onLocationFinal
     * all call it; the dialog is checked again on the UI thread because an earlier run may have
     * cleared it in between.
     */
    private void stop()
    {
         synchronized (this) {
            callback = null;
         }
        removeUpdates();

        if (dialog != null)
        {
            activity.runOnUiThread(new Runnable() { public void run() {
                if (dialog != null)
                {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) { }
                    dialog = null;
                }
            } });
        }
    }

    /**
     * Each removal has its own try, so a failure for one listener still lets the other be removed.
     */
    private void removeUpdates()
    {
        try {
            locman.removeUpdates(listenerGps);
        } catch (Exception e) {}
        try {
            locman.removeUpdates(listenerNet);
        } catch (Exception e) {}
    }

    public LocationPuller(Activity act, Rt rt, IResult calbak)
    {
        this.rt = rt;
        activity=act;
        callback=calbak;
    }

    /**
     * Without GPS the network fix is the best available, so it is final at once. Otherwise network
     * updates stop, the fix is stored, and the label and button are shown so the user can take it
     * instead of waiting for GPS.
     */
    private void onLocationPre(Location location)
    {
        if (!locProviderGps)
        {
            onLocationFinal(location);
            return;
        }
        try {
            locman.removeUpdates(listenerNet);
        } catch (Exception e) {}
            // Checked under the lock so a fix that arrives after the pull has ended is not stored.
            synchronized (this)
            {
                if (callback == null)
                    return;
                locationNet = location;
            }
            activity.runOnUiThread(new Runnable() { public void run() {
                try {
                    dialogView1.setVisibility(View.VISIBLE);
                    if (dialogView2 != null)
                        dialogView2.setVisibility(View.VISIBLE);
                } catch (Exception e) { }
            } });
    }

    /**
     * The callback is taken and cleared under the lock, so only the first caller reports; a
     * concurrent fix or button press sees null and returns. The result is posted to the UI thread
     * and is always flagged as final.
     */
    private  void onLocationFinal(final Location location)
    {
        removeUpdates();
        final IResult callbackReportTmp;
        synchronized (this) {
            if (callback == null)
                return;
                callbackReportTmp = callback;
                callback = null;
        }

        if (callbackReportTmp != null)
            activity.runOnUiThread(new Runnable() { public void run() {
                callbackReportTmp.onLocationPullerResult(LocationPuller.this, location, true); } });

        // The callback is already null here, so stop only removes the listeners and closes the
        // dialog.
        stop();
    }

    private void forceNetLocation()
    {
        onLocationFinal(locationNet);
    }

    /**
     * Registers a GPS listener (10 s, 1 m) and a network listener (4 s, 5 m) for each enabled
     * provider, then shows the wait dialog if at least one was registered. Returns false if the
     * callback is gone, if neither provider is enabled, or if setup throws.
     */
    public boolean start()
    {
        if (callback == null)
            return false;
        synchronized (this)
        {
            try
            {
                locman = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

                if (locman.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    locman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 1.0f, listenerGps);
                    locProviderGps = true;
                }
                if (locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                {
                    locman.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 5.0f, listenerNet);
                    locProviderNet = true;
                }
                if (locProviderGps|| locProviderNet)
                {
                    showDialog();
                    return true;
                }
                else
                    return false;
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
                return false;
            }
        }
    }

    /**
     * The "use network" button starts hidden (GONE) until onLocationPre makes it visible after a
     * network fix.
     */
    private void showDialog()
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.geolocation_wait_, null);

        TextView tw = (TextView) dialogView.findViewById(R.id.label_wait_for_location); tw.setText(rt.rc.str(R.string.IDS_GEO_DETECTING));
        dialogView1 = (TextView) dialogView.findViewById(R.id.label_wait_for_location_use_net); dialogView1.setText(rt.rc.str(R.string.IDS_GEO_NETWORK_READY));
        dialogView2 = (Button) dialogView.findViewById(R.id.button_wait_for_location_use_net);
        dialogView2.setVisibility(View.GONE);
        dialogView2.setText(rt.rc.str(R.string.IDS_GEO_USE_NETWORK));
        dialogView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forceNetLocation();
            }
        });

        dialog = new AlertDialog.Builder(activity)
                .setTitle(rt.rc.str(R.string.STR_GEO_DETECTING_LOC))
                .setView(dialogView)
                .setIcon(R.drawable.nw_map32)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        stop();
                    }
                })
                .create();
        // Any dismissal, not only the cancel button, ends the pull through stop.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stop();
            }
        });
        dialog.show();
    }
}
