// Stand-in for Google Maps' map-ready callback (com.google.android.gms.maps, obfuscated name "l"),
// as privacydashboard/MapViewActivity implements it.
package com.google.android.gms.maps;

/**
 * Told the map once it is ready (onMapReady).
 */
public interface l {
    void a(c map);
}
