// Stand-in for Google Maps' marker-image factory (com.google.android.gms.maps.model.BitmapDescriptorFactory),
// as privacydashboard/MapViewActivity calls it.
package com.google.android.gms.maps.model;

/**
 * Makes marker images.
 */
public final class BitmapDescriptorFactory {

    /**
     * The image of a drawable resource.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        // The resourceId is ignored here: the image keeps no resource, unlike Google Maps.
        return new BitmapDescriptor();
    }
}
