// Stand-in for Google Maps' marker-image factory (com.google.android.gms.maps.model, obfuscated name
// "b", BitmapDescriptorFactory), as privacydashboard/MapViewActivity calls it.
package com.google.android.gms.maps.model;

/**
 * Makes marker images.
 */
public final class b {

    /**
     * The image of a drawable resource (fromResource).
     */
    public static BitmapDescriptor a(int resourceId) {
        return new BitmapDescriptor();
    }
}
