// Stand-in for the AMap SDK's marker description (com.amap.api.maps.model.MarkerOptions), as
// privacydashboard/AmapViewActivity calls it.
package com.amap.api.maps.model;

/**
 * A marker to add: where it stands and its image.
 */
public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
