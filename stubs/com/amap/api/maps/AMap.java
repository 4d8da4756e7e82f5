// Stand-in for the AMap SDK's map object (com.amap.api.maps.AMap), as
// privacydashboard/AmapViewActivity calls it. A map is a renderer; this one draws nothing and keeps
// the markers and camera moves it is given.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map: the markers on it and where its camera looks.
 */
public class AMap {
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng cameraTarget;

    AMap() {
    }

    /**
     * Removes every marker.
     */
    public synchronized void clear() {
        markers.clear();
    }

    /**
     * Adds the markers; with moveToCenter the camera moves to the centre of the rectangle
     * holding them.
     */
    public synchronized void addMarkers(ArrayList<MarkerOptions> options, boolean moveToCenter) {
        if (options == null || options.isEmpty()) {
            return;
        }
        // The SDK's addMarkers draws the markers and returns them; this one only stores the
        // options and returns nothing.
        markers.addAll(options);
        if (moveToCenter) {
            double south = Double.POSITIVE_INFINITY;
            double north = Double.NEGATIVE_INFINITY;
            double west = Double.POSITIVE_INFINITY;
            double east = Double.NEGATIVE_INFINITY;
            for (MarkerOptions marker : options) {
                LatLng position = marker.getPosition();
                if (position == null) {
                    continue;
                }
                south = Math.min(south, position.latitude);
                north = Math.max(north, position.latitude);
                west = Math.min(west, position.longitude);
                east = Math.max(east, position.longitude);
            }
            if (south <= north) {
                cameraTarget = new LatLng((south + north) / 2, (west + east) / 2);
            }
        }
    }

    /**
     * The markers on the map, in the order added.
     */
    public synchronized List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * Where the camera was last moved to, or null.
     */
    public synchronized LatLng getCameraTarget() {
        return cameraTarget;
    }
}
