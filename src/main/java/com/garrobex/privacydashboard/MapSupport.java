package com.garrobex.privacydashboard;

import android.util.Log;

/**
 * Tells whether the AMap SDK can be used on this device.
 */
public class MapSupport {
    private static final String TAG = MapSupport.class.getSimpleName();

    /**
     * True when the AMap classes can be loaded.
     */
    public static boolean isAvailable() {
        try {
            Class.forName("com.amap.api.maps.AMap");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            DtekUtils.logDebug(TAG, "AMap SDK not available: " + e, Log.DEBUG);
            return false;
        }
    }
}
