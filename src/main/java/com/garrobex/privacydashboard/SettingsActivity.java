/*
 * Builds the settings screen: it wires click listeners for notifications, clearing data and legal
 * information, sets the event-logging switch from shared preferences, and fills in the app and
 * framework versions. On every resume it reads the database size again and shows it as memory
 * usage in kilobytes. clearEventHistory empties three content-provider tables, asks the provider
 * to vacuum, and then starts ClientService with a clear action. dismissAllNotifications only sends
 * a broadcast.
 */
package com.garrobex.privacydashboard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toolbar;

import blackberry.app.PrivacyStatsManager;

import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.StorageUtils;

public class SettingsActivity extends Activity {

    private static final String logTag = SettingsActivity.class.getSimpleName();

    /**
     * Reads the size of the database file to update the UI.
     */
    final void updateMemoryUsage() {
        long databaseSize = StorageUtils.getDatabaseSize(this);

        // The byte count is divided by 1024.0 and cast to int, which truncates, so 1536 bytes
        // shows as 1 KB and anything under 1024 bytes shows as 0.
        String memoryString = getString(R.string.settings_memory_usage_details, (int) (databaseSize/1024.0));

        ((TextView)this.findViewById(R.id.memory_details)).setText(memoryString);
    }

    /**
     * Each delete passes a null selection, so every row of that table is removed. The vacuum call
     * and the service intent come only after all three deletes.
     */
    final void clearEventHistory() {
        ContentResolver cr = getContentResolver();

        // Clear EventHistory table
        cr.delete(DashboardContract.Events.uri, null, null);

        // Clear AppUsage table
        cr.delete(DashboardContract.Data.uri, null, null);

        // Clear Tracking table
        cr.delete(DashboardContract.TrackPoints.uri, null, null);

        // Vacuum the database immediately
        cr.call(DashboardContract.BASE_URI, "forceVacuum", null, null);

        // Tell the ClientService that some changes have been made
        Intent intent = new Intent(this, ClientService.class);
        intent.setAction("com.garrobex.privacydashboard.ClientService.intent.action.CLEAR_EVENT_HISTORY");
        startService(intent);
    }

    final void dismissAllNotifications() {
        Intent dismissAllIntent = new Intent();
        // The intent names no component, so it reaches any receiver registered for this action
        // string.
        dismissAllIntent.setAction("com.garrobex.privacydashboard.NotificationManager.ACTION_DISMISS_ALL");
        sendBroadcast(dismissAllIntent);
    }

    private void showAboutInfo() {
        String version;
        TextView aboutAppVersion = (TextView) findViewById(R.id.about_app_version);
        // Each version view is null-checked, so a layout without it is skipped rather than causing
        // a crash.
        if (aboutAppVersion != null) {
            try {
                PackageManager pm = getPackageManager();
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                version = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the text shows "N/A" and the error is logged
                // instead of thrown.
                version = "N/A";
                DtekUtils.logError(logTag, "Unable to get version name", e);
            }
            aboutAppVersion.setText(getString(R.string.settings_about_app_version, version));
        }
        TextView aboutFrameworkVersion = (TextView) findViewById(R.id.about_framework_version);
        if (aboutFrameworkVersion != null) {
            aboutFrameworkVersion.setText(getString(R.string.settings_about_framework_version, PrivacyStatsManager.getVersion()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setActionBar((Toolbar) findViewById(R.id.toolbar));

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.notifications).setOnClickListener(new NotificationsClickListener(this));

        findViewById(R.id.clear).setOnClickListener(new ClearClickListener(this));

        findViewById(R.id.legal).setOnClickListener(new LicensingClickListener(this));

        // MODE_MULTI_PROCESS is passed, so the preferences file is reloaded for other processes
        // that use the same name.
        SharedPreferences prefs = getSharedPreferences("com.garrobex.privacydashboard.PREFERENCES", MODE_MULTI_PROCESS);
        /** Configure switch for Event logging **/
        Switch eventLoggingSwitch = (Switch) findViewById(R.id.event_logging_switch);
        // When "event_logging_enabled" has never been saved, the boolean resource gives the
        // initial switch state.
        eventLoggingSwitch.setChecked(prefs.getBoolean("event_logging_enabled", getResources().getBoolean(R.bool.eventLoggingEnabledByDefault)));
        eventLoggingSwitch.setOnClickListener(new EventLoggingClickListener(this, prefs));

        showAboutInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateMemoryUsage();
    }
}
