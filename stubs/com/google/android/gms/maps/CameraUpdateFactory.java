// Stand-in for Google Maps' camera-move factory (com.google.android.gms.maps.CameraUpdateFactory),
// as privacydashboard/MapViewActivity calls it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera moves.
 */
public class CameraUpdateFactory {

    /**
     * A move showing the bounds in a view of the given size, kept padding pixels from its edges.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds");
        }
        // Width and height are ignored here, unlike Google Maps, which fits the bounds to a view
        // of that size.
        return new CameraUpdate(bounds, padding, null);
    }

    /**
     * A move to the camera position.
     */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        if (position == null) {
            throw new NullPointerException("position");
        }
        return new CameraUpdate(null, 0, position);
    }
}
