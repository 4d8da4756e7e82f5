// Stand-in for the AMap SDK's marker image (com.amap.api.maps.model.BitmapDescriptor).
package com.amap.api.maps.model;

/**
 * An image for a marker; the map here draws none.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
