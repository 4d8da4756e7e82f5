package com.garrobex.privacydashboard;

import android.util.Log;

/**
 * Helper class to manage the debug configuration.
 */
public class DebugConfig {

    private static String DEBUG_PROPERTY = DtekUtils.getSystemProperty("persist.pd.debug");

    public static final int LOG_LEVEL = 1;
    /**
     * With LOG_LEVEL 1 and Log.DEBUG equal to 3, DEBUG is false.
     */
    public static final boolean DEBUG = LOG_LEVEL >= Log.DEBUG;
}
