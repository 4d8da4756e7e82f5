// Stand-in for the AMap SDK's geographic point (com.amap.api.maps.model.LatLng).
package com.amap.api.maps.model;

/**
 * A point in degrees: latitude clamped to [-90, 90], longitude brought into [-180, 180).
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        if (longitude >= -180.0 && longitude < 180.0) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
    }
}
