/*
 * Static helpers that read Android system properties through SystemProperties and catch any
 * exception, so callers receive an empty string or a default instead of a failure. isDiagEnabled
 * and isSecureDevice build on getProperty to turn specific property values into the booleans
 * DdtGate checks.
 */
package com.garrobex.ddt;

import android.os.SystemProperties;
import android.util.Log;

/**
 * Provides access to system properties.
 */
public final class SystemProps {
    private static final String TAG = SystemProps.class.getSimpleName();

    private SystemProps() {
        // Not instantiable
    }

    /**
     * Gets a system property value.
     * If there was an exception or value was null, return an empty string.
     * This method catches all exceptions.
     *
     * @param key key which value should be retrieved
     * @return key associated value, empty string if there was an exception or
     * value was null.
     */
    public static String getProperty(final String key) {
        String value = null;
        try {
            value = SystemProperties.get(key);
        } catch (Exception e) {
            Log.e(TAG, "catched exception: ", e);
        }
        // Null becomes an empty string, so callers can test isEmpty alone.
        return (value == null) ? "" : value;
    }

    /**
     * Checks if diagnostics are enabled or not.
     *
     * @return true if diagnostic are enabled or diag.enabled property is absent.
     * Otherwise false.
     */
    public static boolean isDiagEnabled() {

        final String diagEnabledProps = getProperty("diag.enabled");
        // Absent (empty) or "1" enables diagnostics; any other value, including "0" or "true",
        // disables them.
        boolean diagEnabled = diagEnabledProps == null
                || diagEnabledProps.isEmpty()
                || "1".equals(diagEnabledProps);

        // Only an explicit "0" is logged, at verbose level.
        if ("0".equals(diagEnabledProps)) {
            Log.v(TAG, "diag.enabled prop: " + (diagEnabled ? "enabled" : "disabled"));
        }
        return diagEnabled;
    }

    /**
     * Gets a system property value.<br />
     * If there was an exception, returns defaultValue.
     *
     * @param key key which value should be retrieved
     * @param defaultValue value in case of error in retrieval
     * @return retrieved value, defaultValue if any error occurred
     */
    public static boolean getBooleanProperty(final String key, final boolean defaultValue) {
        try {
            // SystemProperties parses the stored text and falls back to defaultValue when the key
            // is unset or unparseable.
            return SystemProperties.getBoolean(key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "catched exception: ", e);

            return defaultValue;
        }
    }

    /**
     * Reads the device security state from ro.boot.binfo.bbss_insecure.
     * @return true if the property is "false" or not available,
     * false if it is "true" or holds any other value
     */
    public static boolean isSecureDevice() {
        final String binfoInsecure = getProperty("ro.boot.binfo.bbss_insecure");

        // A missing property is treated as a secure device.
        if (binfoInsecure == null || binfoInsecure.isEmpty()) {
            Log.e(TAG, "device isSecure info is not available");

            return true;
        }
        // Matching ignores case: "TRUE" becomes "true", which parses to true and yields false.
        final String binfoInsecureLower = binfoInsecure.toLowerCase();
        if (!binfoInsecureLower.equals("true") && !binfoInsecureLower.equals("false")) {
            return false;
        }
        return !Boolean.parseBoolean(binfoInsecureLower);
    }
}
