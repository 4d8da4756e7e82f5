// Stand-in for Google Maps' lat/lng rectangle (com.google.android.gms.maps.model.LatLngBounds),
// with the short field names privacydashboard/MapViewActivity reads.
package com.google.android.gms.maps.model;

/**
 * A rectangle between its south-west corner a and its north-east corner b.
 */
public final class LatLngBounds {
    public final LatLng a;
    public final LatLng b;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.a = southwest;
        this.b = northeast;
    }
}
