// Stand-in for Google Maps' UI settings of a map (com.google.android.gms.maps; the caller,
// privacydashboard/MapViewActivity, reaches it only through c.b()): two on/off switches of map
// controls, set through the short names c and d the caller uses.
package com.google.android.gms.maps;

/**
 * Switches of the map's controls; all start on.
 */
public class UiSettings {
    private boolean controlC = true;
    private boolean controlD = true;

    UiSettings() {
    }

    public synchronized void c(boolean enabled) {
        controlC = enabled;
    }

    public synchronized void d(boolean enabled) {
        controlD = enabled;
    }

    public synchronized boolean isControlCEnabled() {
        return controlC;
    }

    public synchronized boolean isControlDEnabled() {
        return controlD;
    }
}
