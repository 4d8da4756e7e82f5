// Stand-in for Google Maps' marker description (com.google.android.gms.maps.model.MarkerOptions), as
// privacydashboard/MapViewActivity calls it.
package com.google.android.gms.maps.model;

/**
 * A marker to add: where it stands; the map here draws no image.
 */
public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions() {
    }

    /**
     * Sets the image.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        // The icon here, and the anchor below, are ignored, unlike Google Maps, whose
        // MarkerOptions keeps both.
        return this;
    }

    /**
     * Sets the anchor, as fractions of the image's width and height from its top left.
     */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    /**
     * Sets where the marker stands.
     */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
