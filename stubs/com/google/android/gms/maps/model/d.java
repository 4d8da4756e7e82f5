// Stand-in for Google Maps' bounds builder (com.google.android.gms.maps.model, obfuscated name "d",
// LatLngBounds.Builder), as privacydashboard/MapViewActivity calls it.
package com.google.android.gms.maps.model;

/**
 * Builds the smallest rectangle holding every point included.
 */
public final class d {
    private double south = Double.POSITIVE_INFINITY;
    private double north = Double.NEGATIVE_INFINITY;
    private double west = Double.POSITIVE_INFINITY;
    private double east = Double.NEGATIVE_INFINITY;

    public d() {
    }

    /**
     * Includes a point (include).
     */
    public d a(LatLng point) {
        south = Math.min(south, point.a);
        north = Math.max(north, point.a);
        west = Math.min(west, point.b);
        east = Math.max(east, point.b);
        return this;
    }

    /**
     * The rectangle (build); at least one point must have been included.
     */
    public LatLngBounds a() {
        if (south > north) {
            throw new IllegalStateException("no included points");
        }
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }
}
