// Stand-in for the AMap SDK's marker-image factory (com.amap.api.maps.model.BitmapDescriptorFactory),
// as privacydashboard/AmapViewActivity calls it.
package com.amap.api.maps.model;

/**
 * Makes marker images.
 */
public final class BitmapDescriptorFactory {

    /**
     * The default pin in the given hue, brought into [0, 360) degrees.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        float normalized = hue % 360.0f;
        if (normalized < 0) {
            normalized += 360.0f;
        }
        return new BitmapDescriptor(normalized);
    }
}
