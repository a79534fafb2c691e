/*
 * Collects device positions for the app by creating network, GPS and passive location providers
 * and picking the best recent fix among them. Providers are created lazily and only once, on the
 * first enable request that asks for GPS or network; in debug mode they are instead test providers
 * fed with a synthetic position that moves on a small circle. Callers enable the service, poll
 * refresh() to pick a winner, and read it back through getLastReported() or getDistance(). The
 * winner is stored in locationLastReported, which refresh() overwrites each time and clears on
 * failure. The accuracy limit set by callers is passed to every provider on each refresh.
 */
package com.ralvolio.UCMobile;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.util.Log;

import com.briveza.log.UcLog;

import java.util.Date;
import java.util.List;
import java.util.Vector;

class PositioningServices {
    public interface AsyncOpResult {
        void onPositioningServicesOpResult(boolean bOk);
    };

    /**
     * Prepended to the platform provider names in debug mode, giving names such as "testnetwork"
     * and "testgps".
     */
    private static final String debugProviderPrefix = "test";

    private static final String strIdentity = "UC.Positioning";

    /**
     * Chooses test providers with synthetic positions instead of the real system providers, both
     * when providers are created and on every refresh.
     */
    private final boolean debug;

    /**
     * Kept so that providers created later use the latest period, not only the one given to the
     * constructor.
     */
    private long gpsPollPeriod;

    // wrapped stuff
    private LocationManager locman = null;

    /**
     * Only the GPS provider is marked as able to report fixes, and only it receives scheduler()
     * calls and poll period updates.
     */
    private PositioningServiceProvider providerGps = null;

    private PositioningServiceProvider providerNet = null;

    /**
     * Passive provider, created only outside debug mode; it is consulted in refresh() but never
     * switched off by disable() or enableInt().
     */
    private PositioningServiceProvider providerPas = null;

    // end of wrapped stuff

    private Location locationLastReported = null;

    /**
     * Accuracy limit passed to each provider's lastLocation(); Float.MAX_VALUE is the unset state
     * restored by unsetMaxAccuracy().
     */
    private float accuracyMax = Float.MAX_VALUE;

    /**
     * One-shot guard: set before creation is attempted, so a failed attempt is not retried.
     */
    private boolean providersCreationAttempt = false;

    private Rt rt = null;

    public PositioningServices(
        Rt rt_a,
        Context context,
        boolean debug_a,
        long gpsPollPeriod_a
    ) {
        debug = debug_a;

        rt = rt_a;

        gpsPollPeriod = gpsPollPeriod_a;

        // A failure here is only logged, so locman may stay null.
        try {
            locman = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            dumpProviders(rt);
        }
        catch(Exception ex) {
            Log.e(strIdentity, ".ctor() Exception: " + ex.toString());
        }
    }

    /**
     * Real providers are created with a 60 s refresh for network and passive, the current GPS poll
     * period for GPS, and 50f as the last argument of each create() call. Any provider whose
     * create() returns null simply stays null, and every caller checks for that.
     */
    private void tryCreateProviders() {
        if(providersCreationAttempt)
            return;

        providersCreationAttempt = true;

        Log.i(strIdentity, "tryCreateProviders()");

        try {
            if(debug) {
                providerNet = addTestProvider(rt, debugProviderPrefix + LocationManager.NETWORK_PROVIDER, Criteria.POWER_LOW, Criteria.ACCURACY_COARSE, 60000L);

                providerGps = addTestProvider(rt, debugProviderPrefix + LocationManager.GPS_PROVIDER, Criteria.POWER_MEDIUM, Criteria.ACCURACY_FINE, gpsPollPeriod);
            }
            else {
                providerNet = PositioningServiceProvider.create(rt, locman, LocationManager.NETWORK_PROVIDER, null, 60000L, 50f);

                providerGps = PositioningServiceProvider.create(rt, locman, LocationManager.GPS_PROVIDER, null, gpsPollPeriod, 50f);

                String[] pasReq = new String[] {LocationManager.NETWORK_PROVIDER};
                providerPas = PositioningServiceProvider.create(rt, locman, LocationManager.PASSIVE_PROVIDER, pasReq, 60000L, 50f);
                // The passive provider is switched on right away, independent of the GPS and
                // network flags later passed to enableInt().
                if(null != providerPas)
                    providerPas.enable(true);
            }

            if(null != providerGps)
                providerGps.canReportFixes = true;
        }
        catch(Exception ex) {
            Log.e(strIdentity, "tryCreateProviders() Exception: " + ex.toString());
        }
    }

    public void scheduler() {
        if(null != providerGps)
            providerGps.scheduler();
    }

    public void updateGpsPollPeriod(long newGpsPollPeriod) {
        this.gpsPollPeriod = newGpsPollPeriod;
        if(null != providerGps)
            providerGps.updateRefreshPeriod(newGpsPollPeriod);
    }

    public void unsetMaxAccuracy() {
        setMaxAccuracy(Float.MAX_VALUE);
    }

    public void setMaxAccuracy(float ma) {
        accuracyMax = ma;
    }

    public float getMaxAccuracy() {
        return accuracyMax;
    }

    /**
     * Registers a test provider under the given name with all capability flags off, switches it
     * on, marks it available with the current time, then wraps it like a real provider. If
     * addTestProvider throws, for example because the name is already registered, the exception is
     * ignored and the remaining steps still run.
     */
    private PositioningServiceProvider addTestProvider(Rt rt, String name, int powerReq, int accuracy, long poll) {
        try {
            locman.addTestProvider(
                name,
                false, // bRequiresNetwork
                false, // bRequiresSatellite
                false, // bRequiresCell
                false, // bHasMonetaryCost
                false, // bSupportsAltitude
                false, // bSupportsSpeed
                false, // bSupportsBearing
                powerReq,
                accuracy
            );
        }
        catch(Exception ex) {
            // do nothing
        }

        locman.setTestProviderEnabled(name, true);
        locman.setTestProviderStatus(
            name,
            LocationProvider.AVAILABLE,
            null, // data bundle
            java.lang.System.currentTimeMillis()
        );

        return PositioningServiceProvider.create(
            rt,
            locman,
            name,
            null,
            poll,
            50f
        );
    }

    /**
     * True only when both the network and the GPS provider were created.
     */
    public boolean hasChoice() {
        return (( null != providerNet ) && ( null != providerGps ));
    }

    /**
     * Logs one block per provider known to the system, listing accuracy, power requirement and
     * capability flags, and skips names for which getProvider() returns null. For example, a
     * provider reporting coarse accuracy, low power and network use gives "Provider: <name>",
     * "Accuracy: coarse", "Power req: low", "Flags: reqNet" on separate lines. Flags are joined
     * with ", ", and the Flags line is left out when none apply.
     */
    private void dumpProviders(Rt rt) {
        try {
            if(null == locman)
                return;

            List<String> list = locman.getAllProviders();
            if(null != list) {
                for(int x = 0; x < list.size(); x++) {
                    String name = list.get(x);
                    LocationProvider lp = locman.getProvider(name);
                    if(null == lp)
                        continue;

                    String str_acc = "";
                    switch(lp.getAccuracy()) {
                        case Criteria.ACCURACY_COARSE:
                            str_acc = "coarse";
                            break;
                        case Criteria.ACCURACY_FINE:
                            str_acc = "fine";
                            break;
                        default:
                            str_acc = "unknown, " + Integer.toString(lp.getAccuracy());
                            break;
                    }

                    String str_pr = "";
                    switch(lp.getPowerRequirement()) {
                        case Criteria.POWER_LOW:
                            str_pr = "low";
                            break;
                        case Criteria.POWER_MEDIUM:
                            str_pr = "medium";
                            break;
                        case Criteria.POWER_HIGH:
                            str_pr = "high";
                            break;
                        default:
                            str_pr = "unknown, " + Integer.toString(lp.getPowerRequirement());
                            break;
                    }

                    Vector<String> features = new Vector<String>();

                    if (lp.hasMonetaryCost())
                        features.add("monetary");

                    if (lp.requiresCell())
                        features.add("reqCell");

                    if (lp.requiresNetwork())
                        features.add("reqNet");

                    if (lp.requiresSatellite())
                        features.add("reqSatellite");

                    if (lp.supportsAltitude())
                        features.add("canAltitude");

                    if (lp.supportsBearing())
                        features.add("canBearing");

                    if (lp.supportsSpeed())
                        features.add("canSpeed");

                    StringBuilder infoProvider = new StringBuilder();
                    infoProvider.append("Provider: ");
                    infoProvider.append(lp.getName());
                    infoProvider.append("\n   Accuracy: ");
                    infoProvider.append(str_acc);
                    infoProvider.append("\n   Power req: ");
                    infoProvider.append(str_pr);

                    if (features.size() > 0) {
                        infoProvider.append("\n   Flags: ");
                        infoProvider.append(features.elementAt(0));
                        for (int c = 1; c < features.size(); c++) {
                            infoProvider.append(", ");
                            infoProvider.append(features.elementAt(c));
                        }
                    }

                    rt.gpsLog(infoProvider.toString());
                }
            }
        }
        catch(Exception ex) {
            Log.e(strIdentity, "dumpProviders() " + ex.toString());
        }
    }

    /**
     * True if either the GPS or the network provider reports itself enabled; the passive provider
     * is not considered.
     */
    public boolean isEnabled() {
        if((null != providerGps) && providerGps.isEnabled())
            return true;

        if((null != providerNet) && providerNet.isEnabled())
            return true;

        return false;
    }

    /**
     * When GPS or network is requested and location permissions are missing, the request goes
     * through the activity's permission flow and enableInt() runs from its callback. Without an
     * activity the callback receives false at once. With no location requested, or with
     * permissions already held, the result is delivered synchronously.
     */
    public void enable(final ActivityMain activity, final Context context, final boolean gps, final boolean net, final AsyncOpResult callback) {
        // location permissions may have to be requested first, so the result is reported asynchronously
        if(gps || net) {
            final String[] permissions = new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            };

            if(!App.checkPermissionsGranted(context, permissions)) {
                if(null == activity) {
                    Log.e(strIdentity, "enable() Null activity");

                    callback.onPositioningServicesOpResult(false);

                    return;
                }

                activity.runOnPermissions(permissions, new App.IPermissionCallbackSimple() {
                        @Override
                        public void onPermissionResult(boolean bGranted) {
                            if(!bGranted) {
                                Log.e(strIdentity, "enable() No permission granted");

                                return;
                            }

                            callback.onPositioningServicesOpResult(enableInt(gps, net));
                        }
                    }
                );

                return;
            }
        }

        callback.onPositioningServicesOpResult(enableInt(gps, net));
    }

    /**
     * Providers are created only when at least one kind is requested. Each existing provider gets
     * enable() with its own flag, so passing false switches it off. Success counts only for
     * providers that were requested and started. Example: gps=true, net=false with a working GPS
     * provider gives true and the network provider switched off. gps=false, net=false switches
     * both off and returns false.
     */
    private boolean enableInt(boolean gps, boolean net) {
        boolean bSuccess = false;
        boolean bNetSuccess = false;
        if(gps || net)
            tryCreateProviders();

        if(null != providerGps) {
            if(providerGps.enable(gps) && gps)
                bSuccess = true;

            if(bSuccess)
                Log.d(strIdentity, "enable() GPS provider started");
        }

        if(null != providerNet) {
            if(providerNet.enable(net) && net)
                bNetSuccess = true;

            if(bNetSuccess)
                Log.d(strIdentity, "enable() Network provider started");
        }

        if(!bSuccess && !bNetSuccess) {
            Log.w(strIdentity, "enable() No providers started");
            return false;
        }

        return true;
    }

    public void disable() {
        Log.d(strIdentity, "disable()");

        if(null != providerGps)
            providerGps.enable(false);

        if(null != providerNet)
            providerNet.enable(false);
    }

    public Location getLastReported() {
        return locationLastReported;
    }

    private final static long TIME_SHIFT = 60000l;

    /**
     * Pushes a synthetic fix into the named test provider. The base point moves on a circle of
     * radius 0.001 degrees. With freq 0.0001 per millisecond, one turn takes about 2π/0.0001 ≈
     * 62,800 ms, roughly 63 s. Random jitter of up to latSpread and lonSpread degrees is then
     * added. Providers not registered with fine accuracy get 50 m accuracy, fine ones get 10 m.
     */
    private void updateDebugInfo(PositioningServiceProvider psp, float latSpread, float lonSpread) {
        String name = psp.getName();

        LocationProvider lp = locman.getProvider(name);

        long lTime = new Date().getTime();

        // the fake position slowly circles around a fixed point
        double freq = 0.0001;

        double latShift = Math.sin(freq * lTime) * 0.001;

        double lonShift = Math.cos(freq * lTime) * 0.001;

        Location l = new Location(name);
        {
            // In debug mode the GPS provider is registered as fine and the network provider as
            // coarse, so they report 10 m and 50 m respectively.
            int rough = ( lp.getAccuracy() != Criteria.ACCURACY_FINE ) ? 1 : 0;
            l.setAccuracy(( rough != 0 ) ? 50f : 10f);

            l.setTime(lTime);

            l.setLatitude(60.01024 + latShift + latSpread * Math.random());
            l.setLongitude(30.35640 + lonShift + lonSpread * Math.random());
        }

        locman.setTestProviderLocation(name, l);
    }

    private void updateDebugInfo() {
        // Calls would fail without test providers, because the providers passed in would not be
        // test providers; providers not created yet are skipped.
        if(!this.debug)
            return;

        if(null != providerGps)
            updateDebugInfo(providerGps, 0.000001f, 0.000000f);

        if(null != providerNet)
            updateDebugInfo(providerNet, 0.000002f, 0.000010f);
    }

    /**
     * Logs the provider, accuracy and fix time of a location, or that it is null.
     */
    private void debugDumpLocatinShort(Location loc, String s) {
        if(null == loc)
            UcLog.d(strIdentity, s + " is null");
        else
            UcLog.d(strIdentity, s + " " + loc.getProvider() + ", acc " + String.valueOf(loc.getAccuracy()) + ", " + new Date(loc.getTime()).toString());
    }

    // picks the better of two locations: the more precise one if both are recent
    // and their accuracies differ significantly, otherwise the freshest
    private Location refine(Location loc1, Location loc2) {
        debugDumpLocatinShort(loc1, "refine() loc1");

        debugDumpLocatinShort(loc2, "refine() loc2");

        if(null == loc1)
            return loc2;

        if(null == loc2)
            return loc1;

        // is there a somewhat short time interval between loc1 and loc2?
        if(Math.abs(loc2.getTime() - loc1.getTime()) < 3 * 60000l) { // 3 min
            // do loc2/1 have any accuracy numbers? (anything above 1 mm counts)
            boolean ac1 = !Float.isNaN(loc1.getAccuracy()) && loc1.getAccuracy() > 0.001f;
            boolean ac2 = !Float.isNaN(loc2.getAccuracy()) && loc2.getAccuracy() > 0.001f;
            if(ac1 && ac2) {
                // do either loc1 or loc2 significantly less precise than another?
                boolean noMercy = (loc1.getAccuracy() > loc2.getAccuracy() * 2f) || (loc2.getAccuracy() > loc1.getAccuracy() * 2f);

                if(noMercy) {
                    // return the fittest
                    return (loc2.getAccuracy() < loc1.getAccuracy()) ? loc2 : loc1;
                }
            }
        }

        // otherwise return the freshest
        return (loc2.getTime() > loc1.getTime()) ? loc2 : loc1;
    }

    /**
     * GPS and network fixes are compared first, then the winner is compared with the passive fix,
     * each through refine(). Any exception clears the stored location and returns null.
     */
    public Location refresh() {
        try {
            if(debug)
                updateDebugInfo();

            Location locGps = null;
            if(null != providerGps)
                locGps = providerGps.lastLocation(accuracyMax);

            Location locNet = null;
            if(null != providerNet)
                locNet = providerNet.lastLocation(accuracyMax);

            Location locPas = null;
            if(null != providerPas)
                locPas = providerPas.lastLocation(accuracyMax);

            Location winner = refine(locGps, locNet);

            UcLog.d(strIdentity, "after refine #1 (gps" + (locGps == null ? "=null" : "") + " and network" + (locNet == null ? "=null" : "") + ") : " + (winner == null ? "null" : winner.getProvider()));

            Location winner2 = refine(winner, locPas);

            UcLog.d(strIdentity, "after refine #2 (prev.winner and passive" + (locPas == null ? "=null" : "") + ") : " + (winner2 == null ? "null" : winner2.getProvider()));

            locationLastReported = winner2;

            return locationLastReported;
        }
        catch(Exception ex) {
           Log.e(strIdentity, "refresh() Ex: " + ex.toString());

           locationLastReported = null;

           return null;
        }
    }

    /**
     * Returns NaN until refresh() has stored a location. The target definition is converted to a
     * Location under the winner's provider name, and the distance comes from Location.distanceTo()
     * in metres.
     */
    public float getDistance(Cfg.LocationDefinition td) {
        if(null == locationLastReported)
            return Float.NaN;

        Location tl = td.getSystemLocation(locationLastReported.getProvider());

        return locationLastReported.distanceTo(tl);
    }
}
