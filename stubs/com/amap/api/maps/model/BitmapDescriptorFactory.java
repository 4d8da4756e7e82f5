// Stand-in for the AMap SDK's marker-image factory (com.amap.api.maps.model.BitmapDescriptorFactory),
// as privacydashboard/AmapViewActivity calls it.
package com.amap.api.maps.model;

/**
 * Makes marker images.
 */
public final class BitmapDescriptorFactory {

    /**
     * The default pin in the given hue.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        // Hue ignored; the SDK tints the pin.
        return new BitmapDescriptor();
    }
}
