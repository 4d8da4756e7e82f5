// Stand-in for Google Maps' UI settings of a map (com.google.android.gms.maps; the caller,
// privacydashboard/MapViewActivity, reaches it only through GoogleMap.getUiSettings()): two on/off switches of map
// controls, set through the short names c and d the caller uses.
package com.google.android.gms.maps;

/**
 * Switches of the map's controls; the map here draws no controls.
 */
public class UiSettings {

    UiSettings() {
    }

    public void c(boolean enabled) {
    }

    public void d(boolean enabled) {
    }
}
