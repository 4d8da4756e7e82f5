// Stand-in for Google Maps' geographic point (com.google.android.gms.maps.model.LatLng), as
// privacydashboard/MapViewActivity reads it. Serializable, since the caller receives
// a list of them as an Intent extra.
package com.google.android.gms.maps.model;

import java.io.Serializable;

/**
 * A point: latitude in degrees, clamped to [-90, 90], and longitude in degrees, brought into
 * [-180, 180).
 */
public final class LatLng implements Serializable {
    /**
     * This class is Serializable here, unlike Google Maps' LatLng, which is Parcelable instead.
     */
    private static final long serialVersionUID = 1L;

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

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LatLng)) {
            return false;
        }
        LatLng point = (LatLng) other;
        return Double.compare(latitude, point.latitude) == 0 && Double.compare(longitude, point.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }
}
