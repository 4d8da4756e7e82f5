// Stand-in for Google Maps' camera move (com.google.android.gms.maps.CameraUpdate; made by
// CameraUpdateFactory, as privacydashboard/MapViewActivity calls it): either "show these bounds in a view of this size with
// this padding" or "go to this camera position".
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: to bounds, or to a position.
 */
public class CameraUpdate {
    private final LatLngBounds bounds;
    private final int padding;
    private final CameraPosition position;

    CameraUpdate(LatLngBounds bounds, int padding, CameraPosition position) {
        this.bounds = bounds;
        this.padding = padding;
        this.position = position;
    }

    /**
     * The bounds to show, or null for a move to a position.
     */
    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPadding() {
        return padding;
    }

    /**
     * The position to go to, or null for a move to bounds.
     */
    public CameraPosition getPosition() {
        return position;
    }
}
