// Stand-in for Google Maps' marker image (com.google.android.gms.maps.model.BitmapDescriptor; made by
// BitmapDescriptorFactory, as privacydashboard/MapViewActivity calls it): names the drawable resource to draw.
package com.google.android.gms.maps.model;

/**
 * An image for a marker.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
