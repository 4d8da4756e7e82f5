// Stand-in for Google Maps' marker image (com.google.android.gms.maps.model; made by the factory "b"
// that privacydashboard/MapViewActivity calls): names the drawable resource to draw.
package com.google.android.gms.maps.model;

/**
 * An image for a marker.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
