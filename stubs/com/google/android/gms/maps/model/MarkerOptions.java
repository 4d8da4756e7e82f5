// Stand-in for Google Maps' marker description (com.google.android.gms.maps.model.MarkerOptions),
// with the short setter names privacydashboard/MapViewActivity calls.
package com.google.android.gms.maps.model;

/**
 * A marker to add: where it stands, its image and the point of the image placed there.
 */
public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;

    public MarkerOptions() {
    }

    /**
     * Sets the image (icon).
     */
    public MarkerOptions a(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Sets the anchor, as fractions of the image's width and height from its top left (anchor).
     */
    public MarkerOptions a(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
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

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
