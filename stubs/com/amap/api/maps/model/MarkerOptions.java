// Stand-in for the AMap SDK's marker description (com.amap.api.maps.model.MarkerOptions), as
// privacydashboard/AmapViewActivity calls it.
package com.amap.api.maps.model;

/**
 * A marker to add: where it stands; the map here draws no image.
 */
public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        // Icon dropped here; the SDK keeps it for drawing.
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
