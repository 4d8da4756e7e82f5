// Stand-in for the AMap SDK's marker image (com.amap.api.maps.model.BitmapDescriptor).
package com.amap.api.maps.model;

/**
 * An image for a marker: here the default pin in a colour given by its hue.
 */
public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /**
     * Hue of the pin, in degrees on the colour wheel.
     */
    public float getHue() {
        return hue;
    }
}
