// Stand-in for Google Maps' map-ready callback (com.google.android.gms.maps.OnMapReadyCallback),
// as privacydashboard/MapViewActivity implements it.
package com.google.android.gms.maps;

/**
 * Told the map once it is ready.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
