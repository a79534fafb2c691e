/*
 * Stand-in for Google Play services (the client library only forwards to the Play services app of
 * a device, which can't run here). Holds only the members this app calls.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    /**
     * Made by GoogleMap.addCircle.
     */
    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public int getFillColor() {
        return options.getFillColor();
    }
}
