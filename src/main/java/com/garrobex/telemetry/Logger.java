package com.garrobex.telemetry;

import android.util.Log;

/**
 * Logging for the telemetry library, written through android.util.Log.
 */
public final class Logger {

    private Logger() {}

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Logs an error together with the throwable's stack trace.
     */
    public static void logError(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
