// Stand-in for Google Maps' camera-move factory (com.google.android.gms.maps, obfuscated name "b"),
// as privacydashboard/MapViewActivity calls it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera moves (CameraUpdateFactory).
 */
public class b {

    /**
     * A move showing the bounds in a view of the given size, kept padding pixels from its edges
     * (newLatLngBounds).
     */
    public static CameraUpdate a(LatLngBounds bounds, int width, int height, int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds");
        }
        return new CameraUpdate(bounds, padding, null);
    }

    /**
     * A move to the camera position (newCameraPosition).
     */
    public static CameraUpdate a(CameraPosition position) {
        if (position == null) {
            throw new NullPointerException("position");
        }
        return new CameraUpdate(null, 0, position);
    }
}
