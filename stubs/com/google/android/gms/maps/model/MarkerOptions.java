// Stand-in for Google Maps' marker description (com.google.android.gms.maps.model.MarkerOptions),
// with the short setter names privacydashboard/MapViewActivity calls.
package com.google.android.gms.maps.model;

/**
 * A marker to add: where it stands; the map here draws no image.
 */
public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions() {
    }

    /**
     * Sets the image (icon).
     */
    public MarkerOptions a(BitmapDescriptor icon) {
        return this;
    }

    /**
     * Sets the anchor, as fractions of the image's width and height from its top left (anchor).
     */
    public MarkerOptions a(float u, float v) {
        return this;
    }

    /**
     * Sets where the marker stands (position).
     */
    public MarkerOptions a(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
