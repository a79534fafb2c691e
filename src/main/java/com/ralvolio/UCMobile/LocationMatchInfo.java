/*
 * Describes how one location fix relates to a configured location definition. getMatch works out
 * the shortest and longest possible distance, allowing for both accuracy radii, and classifies the
 * match. getBound builds a NoMatch record with maximal distances and a given description. refine
 * chooses between two results.
 */
package com.ralvolio.UCMobile;

import android.location.Location;

class LocationMatchInfo {
    public Cfg.LocationDefinition locDef;
    public Location fix;
    public LocationMatchKind match;
    public float distanceMin, distanceMax, distanceIdeal;
    public boolean locDefApplied = false;
    public boolean reportAsMatched = false;
    public String description;

    public static LocationMatchInfo getBound(final Cfg.LocationDefinition locDef, final Location fix, final String bound) {
        final LocationMatchInfo lm = new LocationMatchInfo();
        // All three distances start at Float.MAX_VALUE, and the description holds the bound text
        // passed in.
        lm.distanceIdeal = lm.distanceMax = lm.distanceMin = Float.MAX_VALUE;
        lm.match = LocationMatchKind.NoMatch;
        lm.locDef = locDef;
        lm.fix = fix;
        lm.description = bound;
        return lm;
    }

    public static LocationMatchInfo getMatch(final Cfg.LocationDefinition locDef, final Location fix, final boolean matchesOnly) {
        // The uncertainty is the definition's accuracy radius plus the fix's accuracy radius.
        float errDefXY = locDef.accuracy + fix.getAccuracy();
        //noinspection UnnecessaryLocalVariable
        float errFixXY = errDefXY;

        // Measures from the definition's point for the fix's provider.
        Location lcurrent = locDef.getSystemLocation(fix.getProvider());
        float dIdeal = (lcurrent.distanceTo(fix));
        // Example: accuracies 20 and 30 give 50. At distance 120, dMin is 70 and dMax is max(70,
        // 170) = 170. At distance 40, dMin is -10, which becomes 0 below because 50 > 40, and dMax
        // is 90.
        float dMin = dIdeal - errDefXY;
        float dMax = Math.max(Math.abs(dMin), Math.abs(dIdeal + errDefXY));
        if (errFixXY > dIdeal) dMin = 0f;

        LocationMatchKind mk = LocationMatchKind.NoMatch;
        // Reliable means even the farthest possible position is inside locDef.distance; Possible
        // means only the nearest one is. With a limit of 100, the 120-metre example (dMin 70, dMax
        // 170) is Possible.
        if (dMax < locDef.distance) mk = LocationMatchKind.Reliable;
        else if (dMin < locDef.distance) mk = LocationMatchKind.Possible;
        // With matchesOnly set, a non-match returns null instead of a record.
        if ((mk == LocationMatchKind.NoMatch) && matchesOnly) return null;

        final LocationMatchInfo lm = new LocationMatchInfo();

        lm.distanceIdeal = dIdeal;
        lm.distanceMin = dMin;
        lm.distanceMax = dMax;
        lm.match = mk;
        lm.locDef = locDef;
        lm.fix = fix;
        String m = "no";

        switch (mk) {
            case Reliable:
                m = "reliable";
                break;
            case Possible:
                m = "possible";
                break;
        }

        lm.description =
                "fix " + Cfg.LocationDefinition.fixDescription(fix) + ", " +
                        "loc \"" + locDef.name + "\" " + locDef.locationDescription(null) + ", " +
                        "Lmax=" + Cfg.LocationDefinition.distQualified(dMax) + ", " +
                        "Lmin=" + Cfg.LocationDefinition.distQualified(dMin) + ", " +
                        "match: " + m;

        return lm;
    }

    /**
     * If o is null, returns null. If only one of the two is NoMatch, returns the other. If both
     * are NoMatch, returns this. If both have the same kind, returns null. Otherwise one is
     * Reliable and the other Possible, and the Reliable one is returned.
     */
    public LocationMatchInfo refine(final LocationMatchInfo o) {
        if (o == null) {
            return null;
        }
        if (o.match == LocationMatchKind.NoMatch) {
            return this;
        }
        if (match == LocationMatchKind.NoMatch) {
            return o;
        }
        if (o.match == match) {
            return null;
        }
        if (match == LocationMatchKind.Reliable) {
            return this;
        }
        return o;
    }
}
