// Stand-in for Google Maps' camera position (com.google.android.gms.maps.model.CameraPosition), as
// privacydashboard/MapViewActivity calls it.
package com.google.android.gms.maps.model;

/**
 * Where the camera looks and how far it is zoomed in.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        // A null target is accepted here, unlike Google Maps, whose CameraPosition rejects a null
        // target.
        this.target = target;
        this.zoom = zoom;
    }

    /**
     * A position looking straight down at target with the zoom level.
     */
    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
