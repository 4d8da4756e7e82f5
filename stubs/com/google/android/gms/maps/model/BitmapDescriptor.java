// Stand-in for Google Maps' marker image (com.google.android.gms.maps.model; made by the factory "b"
// that privacydashboard/MapViewActivity calls): names the drawable resource to draw.
package com.google.android.gms.maps.model;

/**
 * An image for a marker: a drawable resource id.
 */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
