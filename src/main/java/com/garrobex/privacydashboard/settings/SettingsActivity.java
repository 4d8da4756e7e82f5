/*
 * Runs the app's settings screen. It opens the notification, sensitive permission, license and
 * help screens, clears stored data, switches event logging and location battery saving, and shows
 * version numbers. Clearing runs from ClearConfirmDialog through ClearCacheTask: a retained
 * ClearProgressDialog is shown, the provider tables are deleted and vacuumed off the main thread,
 * and the memory figure is then refreshed and the dialog dismissed. Both switches persist to the
 * same shared preferences file. Turning battery saving off, or resuming with it off, asks for
 * location permission when event logging is on and a location permission is missing. A denied or
 * blocked result from that request turns battery saving back on.
 */
package com.garrobex.privacydashboard.settings;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import blackberry.app.PrivacyStatsManager;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.Telemetry;
import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.content.TelemetryReporter;
import com.garrobex.privacydashboard.permissions.PermissionHelper;
import com.garrobex.privacydashboard.permissions.PermissionsRequest;

import java.util.ArrayList;

public class SettingsActivity extends Activity {
    //
    // Constants
    //

    private static final String TAG = SettingsActivity.class.getSimpleName();

    public static class ClearProgressDialog extends DialogFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The progress dialog can't be cancelled with back or by touching outside, so it stays
            // up until the task dismisses it.
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ProgressDialog dlg = new ProgressDialog(getActivity(), getTheme());
            dlg.setTitle(getString(R.string.settings_memory_usage_clear_progress_dlg_title));
            dlg.setMessage(getString(R.string.settings_memory_usage_clear_progress_dlg_text));
            dlg.setIndeterminate(true);
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return dlg;
        }

        @Override
        public void onDestroyView() {
            // For a retained fragment, clearing the dismiss message keeps the view teardown on a
            // configuration change from dismissing the dialog and removing the fragment.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }

    public static class ClearConfirmDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.settings_memory_usage_dialog_text)
                    .setPositiveButton(R.string.settings_memory_usage_dialog_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // startClearCache only starts the async task, so
                                    // updateMemoryUsage here still shows the size before deletion.
                                    // The task's onClearFinished refreshes it again once the clear
                                    // is done.
                                    SettingsActivity activity =
                                            (SettingsActivity) getActivity();
                                    activity.startClearCache();
                                    activity.updateMemoryUsage();
                                    activity.dismissAllNotifications();
                                    StorageUtils.clearAlerts(getContext());
                                    dialog.dismiss();
                                    Telemetry.logAppEvent(
                                            Telemetry.AppEvent.SETTINGS_CLEAR_CACHE);
                                }
                            })
                    .setNegativeButton(R.string.settings_memory_usage_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
            return builder.create();
        }
    }

    //
    // Methods
    //

    private void updateMemoryUsage() {
        String text = getString(R.string.settings_memory_usage_details,
                StorageUtils.getDatabaseSize(this) / 1024);
        TextView memoryDetails = (TextView) findViewById(R.id.memory_details);
        memoryDetails.setText(text);
    }

    private class ClearCacheTask extends AsyncTask<Void, Void, Void> {
        /**
         * The class name is the tag used both to show the dialog and to find it again in
         * onClearFinished.
         */
        private final String fragmentTag = ClearProgressDialog.class.getName();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogFragment progressDlg = new ClearProgressDialog();
            // Retaining the instance keeps the progress dialog across a configuration change while
            // the task is still running.
            progressDlg.setRetainInstance(true);
            progressDlg.show(getFragmentManager(), fragmentTag);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a background thread, so the provider deletes and the vacuum don't block the
            // UI.
            clearCache();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onClearFinished(aVoid);
        }

        protected void onClearFinished(Void aVoid) {
            updateMemoryUsage();
            DialogFragment dlg = (DialogFragment) getFragmentManager()
                    .findFragmentByTag(fragmentTag);
            if (dlg != null) {
                // The task can finish after the activity has saved its state, and a plain dismiss
                // would throw IllegalStateException then.
                dlg.dismissAllowingStateLoss();
            }
        }
    }

    private void startClearCache() {
        new ClearCacheTask().execute();
    }

    private void clearCache() {
        // send telemetry before deleting all the data
        TelemetryReporter.sendIfIdle(this);
        // delete all of the app data from the database and perform a vacuum
        ContentResolver resolver = getContentResolver();
        // Track points, data and events are deleted with no selection, so every row is removed.
        // Only after that does forceVacuum run.
        resolver.delete(DashboardContract.TrackPoints.uri, null, null);
        resolver.delete(DashboardContract.Data.uri, null, null);
        resolver.delete(DashboardContract.Events.uri, null, null);
        resolver.call(DashboardContract.BASE_URI, "forceVacuum", null, null);
        // start the client service
        DtekUtils.startClientService(getApplicationContext(), true, true, false);
    }

    private void dismissAllNotifications() {
        Intent intent = new Intent();
        intent.setAction("com.garrobex.privacydashboard.NotificationManager." +
                "ACTION_DISMISS_ALL");
        // The dismiss-all action is sent as a broadcast with no package and no permission set.
        sendBroadcast(intent);
    }

    private void showVersionInfo() {
        TextView v = (TextView) findViewById(R.id.about_app_version);
        if (v != null) {
            // "N/A" is shown if the package lookup throws. Both views are null-checked, so a
            // layout without them is simply skipped.
            String versionName = "N/A";
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                DtekUtils.logError(TAG,"Unable to get version name", e);
            }
            v.setText(getString(R.string.settings_about_app_version, versionName));
        }

        v = (TextView) findViewById(R.id.about_framework_version);
        if (v != null) {
            v.setText(getString(R.string.settings_about_framework_version,
                    PrivacyStatsManager.getVersion()));
        }
    }

    /**
     * Returns false when no activity can open the help URL. The click handler in onCreate ignores
     * the result.
     */
    private boolean openHelp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getResources().getString(R.string.helpUrl)));
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            DtekUtils.logError(TAG,"Unable to find Help activity", e);
            return false;
        }
        return true;
    }

    private boolean needsLocationPermission() {
        String PREFERENCE_FILE = "com.garrobex.privacydashboard.PREFERENCES";
        SharedPreferences prefs = DtekUtils.getPreferences(this, PREFERENCE_FILE,
                Context.MODE_PRIVATE);
        // The stored value is used if present, otherwise the resource default. That is the same
        // rule the event logging switch uses when it starts up.
        boolean eventLoggingEnabled = prefs.getBoolean(
                "event_logging_enabled", getResources().getBoolean(
                        R.bool.eventLoggingEnabledByDefault));

        if (eventLoggingEnabled) {
            boolean fineLocation = PermissionHelper.isPermissionGranted(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);

            boolean coarseLocation = PermissionHelper.isPermissionGranted(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);

            // Returns true only when event logging is on and at least one of fine or coarse
            // location is not granted.
            if (!fineLocation || !coarseLocation) {
                return true;
            }
        }
        return false;
    }

    private void requestLocationPermission() {

        if (!needsLocationPermission()) {
            return;
        }

        PermissionsRequest request = PermissionsRequest.Builder.builder()
                .setTitleRes(R.string.permissions_title_location_tracking)
                .setExplanationRes(R.string.permissions_explanation_location_tracking)
                .addPermission(this, Manifest.permission.ACCESS_FINE_LOCATION,
                        R.string.permissions_rationale_location_for_location_tracking)
                .addPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION,
                        R.string.permissions_rationale_location_for_location_tracking)
                .build();

        // Request code 1 is the code onActivityResult checks to handle this request's result.
        PermissionHelper.startPermissionsRequest(request, this, 1);
        Telemetry.logPermissionRequest(
                Telemetry.PermissionRequest.LOCATION_PERMISSION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1
                && resultCode == Activity.RESULT_OK && data != null) {

            ArrayList<Parcelable> denied, blocked;

            denied = data.getParcelableArrayListExtra(
                    "permissions_result_denied");

            blocked = data.getParcelableArrayListExtra(
                    "permissions_result_blocked");
            // Any denied or blocked permission turns battery saving back on, both in the switch
            // and in prefs. setChecked doesn't fire the switch's OnClickListener, so this sends no
            // telemetry and doesn't ask for permission again.
            if (!denied.isEmpty() || !blocked.isEmpty()) {
                String PREFERENCE_FILE = "com.garrobex.privacydashboard.PREFERENCES";
                SharedPreferences prefs = DtekUtils.getPreferences(this,
                        PREFERENCE_FILE,
                        MODE_MULTI_PROCESS);
                Switch locationSaving = (Switch) findViewById(R.id.battery_saving_switch);
                locationSaving.setChecked(true);
                prefs.edit().putBoolean(
                        "location_battery_saving_enabled", true).apply();
                Toast.makeText(this, R.string.permission_snackbar_text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, NotificationSettingsActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.sensitive_permission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, SensitivePermissionActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClearConfirmDialog dlg = new ClearConfirmDialog();
                dlg.show(getFragmentManager(), null);
            }
        });

        findViewById(R.id.legal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, LicenseActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });

        // The same preferences object is shared by both switch listeners below, which is why it is
        // final.
        final SharedPreferences prefs = DtekUtils.getPreferences(this,
                "com.garrobex.privacydashboard.PREFERENCES",
                MODE_MULTI_PROCESS);

        final Switch logEvents =
                ((Switch) findViewById(R.id.event_logging_switch));

        logEvents.setChecked(prefs.getBoolean("event_logging_enabled",
                getResources().getBoolean(R.bool.eventLoggingEnabledByDefault)));

        logEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click listener runs after the switch has toggled, so isChecked already holds
                // the new state.
                boolean enabled = ((Switch) view).isChecked();
                prefs.edit().putBoolean("event_logging_enabled", enabled).apply();

                // enable the service when logging is turned on while the service is disabled
                if (enabled && !DtekUtils.isServiceEnabled(SettingsActivity.this)) {
                    DtekUtils.setServiceEnabled(SettingsActivity.this, true);
                }

                // notify ClientService that event logging was enabled or disabled
                Intent intent = new Intent(
                        "com.garrobex.privacydashboard.ClientService.intent.action.ENABLED_EVENT_LOGGING");
                intent.putExtra("enabled", enabled);
                // setPackage limits the broadcast to this app, and the permission argument also
                // requires each receiver to hold ACCESS_INTERNAL_DATA.
                intent.setPackage(getPackageName());
                final String ACCESS_INTERNAL_DATA = "com.garrobex.privacydashboard" +
                        ".ACCESS_INTERNAL_DATA";
                sendBroadcast(intent, ACCESS_INTERNAL_DATA);
                Telemetry.logAppEvent(enabled ?
                        Telemetry.AppEvent.SETTINGS_EVENT_TRACKING_ENABLED :
                        Telemetry.AppEvent.SETTINGS_EVENT_TRACKING_DISABLED);
            }
        });

        final Switch batterySaving =
                ((Switch) findViewById(R.id.battery_saving_switch));
        batterySaving.setChecked(prefs.getBoolean("location_battery_saving_enabled",
                getResources().getBoolean(R.bool.batterySavingEnabledByDefault)));
        batterySaving.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enabled = ((Switch) v).isChecked();
                prefs.edit().putBoolean("location_battery_saving_enabled", enabled)
                        .apply();
                Telemetry.AppEvent event = Telemetry.AppEvent.SETTINGS_BATTERY_SAVING_DISABLED;
                if (enabled) {
                    event = Telemetry.AppEvent.SETTINGS_BATTERY_SAVING_ENABLED;
                } else {
                    // Only turning battery saving off leads to a permission request, and
                    // requestLocationPermission returns early unless needsLocationPermission is
                    // true.
                    requestLocationPermission();
                }
                Telemetry.logAppEvent(event);
            }
        });

        showVersionInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home arrow acts the same as the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Telemetry.endStayTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateMemoryUsage();
        Telemetry.startStayTimer(TAG);
        final Switch batterySaving =
                ((Switch) findViewById(R.id.battery_saving_switch));
        // onActivityResult runs before onResume, so a denied result has already set the switch
        // back on by the time this check runs, and the request isn't shown again.
        if (!batterySaving.isChecked()) {
            requestLocationPermission();
        }
    }
}
