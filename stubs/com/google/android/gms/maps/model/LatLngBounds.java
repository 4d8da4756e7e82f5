// Stand-in for Google Maps' lat/lng rectangle (com.google.android.gms.maps.model.LatLngBounds) and
// its builder, as privacydashboard/MapViewActivity uses them.
package com.google.android.gms.maps.model;

/**
 * A rectangle between its south-west corner and its north-east corner.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // Nothing checks here that the north-east corner lies north of the south-west one; Google
        // Maps' constructor throws IllegalArgumentException in that case.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * Builds the smallest rectangle holding every point included.
     */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder() {
        }

        /**
         * Includes a point.
         */
        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            // Longitudes take a plain min and max here, so 179 and -179 give west -179 and east
            // 179, the long way round; Google Maps picks the narrower span.
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        /**
         * The rectangle; at least one point must have been included.
         */
        public LatLngBounds build() {
            if (south > north) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
