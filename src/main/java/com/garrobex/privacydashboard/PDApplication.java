/*
 * Starts telemetry at application startup, passing it the installed package's version name.
 */
package com.garrobex.privacydashboard;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

public class PDApplication extends Application {
    private static final String TAG = PDApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Version reported to telemetry if the package lookup fails.
        String packageVersion = "0.0";
        try {
            packageVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DtekUtils.logDebug(TAG, "Failed to lookup package info. " + e.getMessage(), Log.VERBOSE);
        }
        // Runs in the Application onCreate, before the activities start or stop stay timers.
        Telemetry.init(this, packageVersion);
    }
}
