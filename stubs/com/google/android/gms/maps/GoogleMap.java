// Stand-in for Google Maps' map object (com.google.android.gms.maps.GoogleMap), as
// privacydashboard/MapViewActivity calls it. A map is a renderer; this one draws nothing and keeps
// the markers and camera moves it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map: its UI settings, the markers added to it and the camera moves made on it.
 */
public class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<CameraUpdate> cameraMoves = new ArrayList<>();

    GoogleMap() {
    }

    /**
     * The map's UI settings.
     */
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Adds a marker.
     */
    public synchronized void addMarker(MarkerOptions options) {
        // The options are only recorded and nothing is returned, unlike Google Maps, whose
        // addMarker returns the Marker it adds.
        markers.add(options);
    }

    /**
     * Moves the camera.
     */
    public synchronized void moveCamera(CameraUpdate update) {
        cameraMoves.add(update);
    }

    /**
     * The markers added, in order.
     */
    public synchronized List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * The camera moves made, in order; the last one is where the camera is.
     */
    public synchronized List<CameraUpdate> getCameraMoves() {
        return Collections.unmodifiableList(new ArrayList<>(cameraMoves));
    }
}
