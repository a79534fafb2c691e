/*
 * Wraps one LocationManager provider and keeps its latest fix. The factory returns an instance
 * only if the manager knows the provider. enable registers a listener that stores each fix,
 * skipping fixes from filtered sources, and records when the provider became disabled or
 * unavailable. lastLocation returns the stored fix only while its accuracy is within the caller's
 * limit and for up to 180 s after either outage began. updateRefreshPeriod re-registers the
 * listener so a new period takes effect.
 */
package com.ralvolio.UCMobile;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.briveza.log.UcLog;

public class PositioningServiceProvider {
    private String providerName;
    /**
     * Source provider names whose fixes are ignored; null turns filtering off.
     */
    private String[] providerFilter;
    private long minTime;
    private float minDistance;
    private Rt rt;
    private String strIdentity = "UC.PosSvcProv.";
    private boolean enabled = false;
    private Location locationLastKnown = null;
    private LocationListener listener = null;
    private LocationManager locman;
    public  static final long VALIDITY_TIME = 180000;
    /**
     * sysEnabled and sysAvailble follow listener callbacks; each Since field holds the time of the
     * last change, 0 until the first one.
     */
    private boolean sysEnabled = true;
    private long sysEnabledSince = 0;
    private boolean sysAvailble = true;
    private long sysAvailableSince = 0;
    /**
     * When true, each accepted fix is also written to the Rt gps log.
     */
    public boolean canReportFixes = false;

    private PositioningServiceProvider(String provider, String[] filter) {
        providerFilter = filter;
        providerName = provider;
        // The log tag gets the provider name appended, e.g. "UC.PosSvcProv.gps".
        strIdentity += providerName;
    }

    /**
     * Returns null when the provider is unknown or any exception is thrown, so callers must check
     * the result.
     */
    public static PositioningServiceProvider create(
            Rt nwRt,
            LocationManager locManager,
            String provider,
            String[] filter,
            long minTimeMsec,
            float minDistanceMetter
    ) {
        String err = "UC.PosSvcProv::" + provider;
        try {
            if (locManager.getProvider(provider) == null) {
                Log.w(err, "create() Can't create");
                return null;
            }
            PositioningServiceProvider pr =
                    new PositioningServiceProvider(provider, filter);
            pr.rt = nwRt;
            pr.locman = locManager;
            pr.minTime = minTimeMsec;
            pr.minDistance = minDistanceMetter;
            Log.d(err, "create() Provider acquired");
            return pr;
        } catch (Exception e) {
            Log.e(err, "create() Exception: " + e.toString());
        }
        return null;
    }

    public String getName() {
        return providerName;
    }

    /**
     * Returns null while updates are off. For example, a provider disabled at t and queried at t +
     * 200000 gives null, since 200000 > 180000. A fix with accuracy 50 queried with a limit of 30
     * also gives null.
     */
    public Location lastLocation(float maxAllowedFixError) {
        Location ret = null;
        if (!enabled)
            return ret;
        long now2 = System.currentTimeMillis();
        // The age check runs when the provider is disabled or unavailable; either condition
        // alone limits how long the fix stays usable.
        if (!sysEnabled || !sysAvailble) {
            boolean outof = false;
            if (!sysEnabled && now2 - sysEnabledSince > VALIDITY_TIME)
                outof = true;
            else if (!sysAvailble && now2 - sysAvailableSince > VALIDITY_TIME)
                outof = true;
            if (outof)
                return ret;
        }
        ret = locationLastKnown;
        if (locationLastKnown != null) {
            float err = locationLastKnown.getAccuracy();
            // A NaN accuracy is not compared and the fix is returned.
            if (!(Float.isNaN(err)) && err > maxAllowedFixError) {
                ret = null;
                UcLog.d(strIdentity, "lastLocation(" + Float.toString(maxAllowedFixError)
                        + ") Limit overhead: " + Float.toString(err));
            }
        }
        return ret;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void scheduler() {
    }

    /**
     * When disabled, the new period is only stored and applies at the next enable.
     */
    public void updateRefreshPeriod(long minTimePeriodMsec) {
        try {
            Log.d(strIdentity, "updateRefreshPeriod(" + Long.toString(minTimePeriodMsec)
                    + ") [" + providerName + "]");
            minTime = minTimePeriodMsec;
            if (enabled) {
                locman.removeUpdates(listener);
                locman.requestLocationUpdates(providerName, minTime, minDistance, listener);
            }
        } catch (Exception e) {
            Log.e(strIdentity, "updateRefreshPeriod() " + e.toString());
        }
    }

    /**
     * Returns true if already in the requested state or the change succeeded, and false on an
     * exception, leaving enabled unchanged. The listener is created once and reused, so
     * removeUpdates always receives the registered object.
     */
    public boolean enable(boolean enable) {
        try {
            Log.d(strIdentity, "enable(" + Boolean.toString(enable) + ") [" + providerName + "]");
            if (enabled == enable) {
                Log.w(strIdentity, "enable() Already set");
                return true;
            }
            if (enable) {
                if (listener == null) {
                    listener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            try {
                                String source = location == null ? null : location.getProvider();
                                // A null location or null source skips filtering.
                                if (providerFilter != null && source != null) {
                                    boolean skip = false;
                                    for (int i = 0; i < providerFilter.length; ++i)
                                        if (source.equals(providerFilter[i])) {
                                            skip = true; break;
                                        }
                                    if (skip)
                                        return;
                                }
                                // A null location is stored as well, clearing the previous fix.
                                locationLastKnown = location;
                                // A fix from another source is tagged, e.g. source "network" on
                                // provider "gps" becomes "network/gps".
                                if (locationLastKnown != null && !(providerName.equalsIgnoreCase(source)))
                                    locationLastKnown.setProvider(source + "/" + providerName);
                                Log.d(
                                        strIdentity,
                                        "On fix: " + Cfg.LocationDefinition.fixDescription(locationLastKnown)
                                );
                                if (canReportFixes)
                                    rt.gpsLog("System reports a new fix for " + providerName);
                            } catch (Exception e) {
                                UcLog.e(strIdentity, e.toString());
                            }
                        }
                        @Override
                        public void onProviderDisabled(String provider) {
                            Log.d(strIdentity, "Provider disabled: " + provider);
                            rt.gpsLog("Provider disabled: " + provider);
                            // The timestamp is taken only on a transition, so repeated callbacks
                            // do not restart the validity window.
                            if (sysEnabled) {
                                sysEnabled = false;
                                sysEnabledSince = System.currentTimeMillis();
                            }
                        }
                        @Override
                        public void onProviderEnabled(String provider) {
                            Log.d(strIdentity, "Provider enabled: " + provider);
                            rt.gpsLog("Provider enabled: " + provider);
                            if (!sysEnabled) {
                                sysEnabled = true;
                                sysEnabledSince = System.currentTimeMillis();
                            }
                        }
                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                            String ident = "";
                            boolean bavailable = false;
                            // Any status other than AVAILABLE leaves bavailable false and counts
                            // as unavailable.
                            switch (status) {
                                case LocationProvider.OUT_OF_SERVICE:
                                    rt.gpsLog("Provider is out of service: " + provider);
                                    ident = "/OUT_OF_SERVICE";
                                    break;
                                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                                    rt.gpsLog("Temporarily unavailble: " + provider);
                                    ident = "/TEMPORARILY_UNAVAILABLE";
                                    break;
                                case LocationProvider.AVAILABLE:
                                    rt.gpsLog("Provider now available: " + provider);
                                    ident = "/AVAILABLE";
                                    bavailable = true;
                                    break;
                            }
                            if (bavailable != sysAvailble) {
                                sysAvailble = bavailable;
                                sysAvailableSince = System.currentTimeMillis();
                            }
                            Log.d(
                                    strIdentity,
                                    "Provider status: " + provider + ", " + Integer.toString(status) + ident
                            );
                        }
                    };
                }
                locman.requestLocationUpdates(providerName, minTime, minDistance, listener);
            } else {
                locman.removeUpdates(listener);
            }
            // The flag changes only after the register or unregister call has returned without an
            // exception.
            enabled = enable;
            return true;
        } catch (Exception e) {
            Log.d(strIdentity, "enable() [" + providerName + "] Ex: " + e.toString());
        }
        return false;
    }
}
