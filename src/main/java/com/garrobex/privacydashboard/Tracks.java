package com.garrobex.privacydashboard;

/**
 * Track points of an event group as they are handed to the map screens.
 */
public class Tracks {

    /**
     * Track points kept as two parallel arrays, so point i is (latitudes[i], longitudes[i]). The
     * arrays come straight from intent extras and may be missing.
     */
    public static class TrackPointList {
        private final float[] latitudes;
        private final float[] longitudes;

        public TrackPointList(float[] latitudes, float[] longitudes) {
            this.latitudes = latitudes;
            this.longitudes = longitudes;
        }

        /**
         * Number of complete points. A missing array gives 0.
         */
        public int size() {
            if (latitudes == null || longitudes == null) {
                return 0;
            }
            return Math.min(latitudes.length, longitudes.length);
        }

        public double getLatitude(int index) {
            return latitudes[index];
        }

        public double getLongitude(int index) {
            return longitudes[index];
        }
    }
}
