/*
 * Shows per-sensor usage statistics for one installed package, named by the "package" intent
 * extra, under a header with the app's icon, label, trust spinner and shortcut buttons. onStart
 * reads the package, fills the header, installs a fresh SensorStatsAdapter and restarts loader 0.
 * PackageStatsLoader queries the PackageStats rows for that package, its processCursor reshapes
 * them into display rows, and onLoadFinished hands them to the adapter. A removal receiver, live
 * between onResume and onPause, finishes the activity when the package is uninstalled rather than
 * replaced.
 */
package com.garrobex.privacydashboard;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.permissions.PackagePermissions;
import com.garrobex.privacydashboard.permissions.PermissionHelper;
import com.garrobex.privacydashboard.settings.NotificationsAppDetailsActivity;
import com.garrobex.privacydashboard.settings.SettingsActivity;
import com.garrobex.privacydashboard.widgets.ActivityMeter;
import com.garrobex.privacydashboard.widgets.PackageTrustSpinner;
import com.garrobex.privacydashboard.widgets.SensitivePermissionSpinner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import android.database.MatrixCursor;

public class PackageStatsActivity extends ListActivity implements
        LoaderManager.LoaderCallbacks,
        AdapterView.OnItemSelectedListener {
    private static final String TAG = PackageStatsActivity.class.getSimpleName();
    /**
     * Created once in onCreate; registered in onResume and unregistered in onPause, so it only
     * receives broadcasts while the activity is in the foreground.
     */
    private BroadcastReceiver packageRemovedReceiver;
    /**
     * Set in onStart from the intent; the removal receiver, the loader, onResume and the button
     * listeners all read it, so they see the value from the most recent onStart.
     */
    private String packageName;
    /**
     * Passed to PackageStatsLoader: 0 keeps the query's sensorCount DESC order for data rows, and
     * any other value sorts them by sensor name. Nothing in this class assigns it a value other
     * than 0.
     */
    private int sortOrder = 0;
    /**
     * Replaced by a new adapter on every onStart; onCursorLoaded and onLoaderReset swap its
     * cursor.
     */
    private SensorStatsAdapter statsAdapter;

    /**
     * Marks the notification button selected or not and sets the matching accessibility
     * description; does nothing if the layout has no such button.
     */
    private void updateNotificationButton(boolean selected) {
        Button notificationButton = (Button) findViewById(R.id.notificationButton);
        if (notificationButton != null) {
            notificationButton.setSelected(selected);
            notificationButton.setContentDescription(selected
                    ? getString(R.string.content_desc_notification_settings_on)
                    : getString(R.string.content_desc_notification_settings_off));
        }
    }

    /**
     * Works like updateNotificationButton for the permission button: its selection and spoken
     * description follow the given flag.
     */
    private void updatePermissionButton(boolean selected) {
        Button permissionButton = (Button) findViewById(R.id.permissionButton);
        if (permissionButton != null) {
            permissionButton.setSelected(selected);
            permissionButton.setContentDescription(selected
                    ? getString(R.string.content_desc_permissions_on)
                    : getString(R.string.content_desc_permissions_off));
        }
    }

    /**
     * Hands the new cursor to the adapter, passes false to DtekUtils.setEmptyViewsVisible to undo
     * the true set in onStart while loading, and calls onContentChanged so the list picks up the
     * new content.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        statsAdapter.updateCursor(data);
        DtekUtils.setEmptyViewsVisible(this, false);
        onContentChanged();
    }

    /**
     * Builds the parts that don't depend on the package: the layout, the toolbar with up
     * navigation and the removal receiver. The package itself is read later, in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stats_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Making the scroll view focusable and letting it take focus before its descendants keeps
        // a child view, such as the list, from taking the initial focus.
        ScrollView scrollView = (ScrollView) findViewById(R.id.overall_scrollview);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        ActivityMeter.resetMaxCount();

        // Item selection UI
        ArrayAdapter<CharSequence> sortSpinnerAdapter = ArrayAdapter.createFromResource(
                this, R.array.package_details_sort_by, R.layout.spinner_title);
        sortSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Hide the sensitive permission spinner
        SensitivePermissionSpinner permissionSpinner = (SensitivePermissionSpinner) findViewById(
                R.id.sensitive_permission_spinner);
        permissionSpinner.setVisibility(View.GONE);

        getLoaderManager();

        // Listen for package removal. When a package is removed, we
        // have to destroy this activity.
        packageRemovedReceiver = new BroadcastReceiver() {
            // The removed package comes from the data URI's scheme-specific part, so
            // "package:com.example.app" yields "com.example.app", which is compared
            // case-insensitively with the shown package. packageName is read when the broadcast
            // arrives, not when the receiver is created.
            public void onReceive(Context context, Intent intent) {
                if (intent != null &&
                        Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                    Uri data = intent.getData();
                    if (data != null) {
                        String pkgName = data.getSchemeSpecificPart();
                        if (pkgName != null &&
                                pkgName.equalsIgnoreCase(
                                        PackageStatsActivity.this.packageName)) {
                            if (!intent.getBooleanExtra(
                                    Intent.EXTRA_REPLACING, false)) {
                                // We would get an ACTION_PACKAGE_REMOVED
                                // when a package is being replaced as well
                                finish();
                            }
                            // Else, the package is being replaced,
                            // so this event is ignored.
                        }
                    }
                }
            }
        };
    }

    /**
     * The loader copies packageName and sortOrder when it is built, so onStart must set
     * packageName before it calls restartLoader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created. There is
        // only one Loader, so we don't care about the ID.
        return new PackageStatsLoader(this, packageName, sortOrder);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Applies a trust choice from the spinner. The position is stored only when
     * resetPackageTrustPos returns false, which the log calls a non-internal selection. Positions
     * 0 and 1 are written through StorageUtils.setPackageTrustStatus for the package id kept on
     * the spinner; any other position is logged and dropped. The list is not reloaded here, so
     * notify flags that depend on trust change on the next load.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final PackageTrustSpinner spinner = (PackageTrustSpinner) findViewById(R.id
                .package_trust_spinner);
        long packageId = spinner.getPackageId(spinner);
        // update trust status for selected package
        if (!spinner.resetPackageTrustPos(position, spinner)) {
            Log.d(TAG, "not internal selection: " + packageId +
                    " trustStatus is " + position);
            switch (position) {
                case 0:
                case 1:
                    StorageUtils.setPackageTrustStatus(getApplicationContext(), packageId,
                            position);
                    break;
                default:
                    Log.d(TAG, "Invalid position for package trusted status dropdown");
                    return;
            }
        }
    }

    /**
     * Only rows whose adapter view type is 1 respond. Column 1 holds the sensor type and column 2
     * its count for the period, and processCursor writes -1 there only for untracked sensors. For
     * example, a row with count 5, or a placeholder with 0, opens UsageTrackerActivity, while an
     * untracked row with -1 shows UntrackedSensorDialog.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        int itemType = getListAdapter().getItemViewType(position);

        if (itemType == 1) {
            Cursor item = (Cursor) getListAdapter().getItem(position);
            int sensorType = item.getInt(1);

            int sensorTrackedState = item.getInt(2);
            // Untracked sensors have a negative row state and show a dialog instead
            // of the event details.
            if (sensorTrackedState >= 0) {
                // Opens the event list for this sensor and package, passed through the
                // "sensor_type" and "package" extras.
                Intent sensorEventIntent = new Intent();
                sensorEventIntent.setComponent(new ComponentName(this,
                        UsageTrackerActivity.class));
                sensorEventIntent.putExtra("sensor_type",
                        sensorType);
                sensorEventIntent.putExtra("package", packageName);
                startActivity(sensorEventIntent);

                // The sensor type is logged as the English name returned by
                // Telemetry.getEnglishString.
                Telemetry.logScreenEvent(Telemetry.AppScreenEvent.APP_EVENT_DETAILS_CLICKED,
                        packageName, Telemetry.getEnglishString(getApplicationContext(),
                                sensorType), v, this);
            } else {
                UntrackedSensorDialog untrackedSensorDialog = new UntrackedSensorDialog();
                untrackedSensorDialog.show(getFragmentManager(), null);
            }
        }
    }

    /**
     * The loader manager is used with raw types, so the result arrives as Object and is cast to
     * the Cursor that PackageStatsLoader produces.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    /**
     * Clears the adapter's cursor so the list keeps no reference to the cursor being reset, then
     * refreshes the list.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        statsAdapter.updateCursor(null);
        DtekUtils.setEmptyViewsVisible(this, false);
        onContentChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The settings item opens SettingsActivity through ActivityUtils.startActivitySafely; every
     * other item, including home-as-up, goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_settings) {
            ActivityUtils.startActivitySafely(this, new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must stay paired with registerReceiver in onResume, because unregistering a receiver that
     * isn't registered throws IllegalArgumentException. The stay timer started in onResume also
     * ends here.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(packageRemovedReceiver);
        Telemetry.endStayTimer();
    }

    /**
     * Checks on each resume that the package is still installed, since it can be removed while
     * another screen is shown. A missing package finishes the activity unless its name is
     * "test_package". The receiver is still registered after finish(), and the next onPause
     * unregisters it.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            PackageManager packageManager = getPackageManager();
            packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            DtekUtils.logDebug(TAG, "App info not found for package: " + packageName, Log.DEBUG);
            if (!packageName.equals("test_package")) {
                finish();
            }
        }
        // Listen for package removal
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, and a filter without this data scheme would not
        // match them.
        filter.addDataScheme("package");
        registerReceiver(packageRemovedReceiver, filter);

        Telemetry.startStayTimer(TAG);
    }

    /**
     * Runs each time the activity becomes visible, so the header, listeners, adapter and loader
     * are rebuilt from the current intent and stored settings on every return to this screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Inspect the intent for the package name.
        packageName = getIntent().getStringExtra("package");
        // Resolved once here and captured by the trust spinner and the notification button
        // listener.
        long packageId = StorageUtils.getPackageIdByName(this, packageName);

        // Load application info associated with the package
        ApplicationInfo appInfo = null;
        PackageManager packageManager = getPackageManager();
        Drawable drawable = null;
        CharSequence label = null;
        // If the package is not installed, drawable and label stay null, and the code below falls
        // back to the empty app icon and the raw package name.
        try {
            appInfo = packageManager.getApplicationInfo(packageName, 0);
            drawable = packageManager.getApplicationIcon(appInfo);
            label = packageManager.getApplicationLabel(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            DtekUtils.logDebug(TAG, "App info not found for package: " + packageName, Log.DEBUG);
        }

        // Initialize the UI with data collected above
        ImageView icon = (ImageView) findViewById(R.id.stats_list_icon);
        if (icon != null) {
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (drawable != null) {
                icon.setImageDrawable(drawable);
            } else {
                icon.setImageResource(R.drawable.emptyappicon);
            }
        }
        // If we don't get an application label, just use the package name.
        final TextView nameView = (TextView) findViewById(R.id.name);
        if (nameView != null) {
            nameView.setText((label == null) ? packageName : label);
        }
        // The stored trust status is shown first, and the package id is kept on the spinner so
        // onItemSelected can read it back when the user changes the choice.
        final PackageTrustSpinner spinner = (PackageTrustSpinner) findViewById(R.id
                .package_trust_spinner);
        final int trustStatus = StorageUtils.getPackageTrusted(getApplicationContext(), packageId);
        spinner.setPackageTrustPos(trustStatus, spinner);
        spinner.setOnItemSelectedListener(this);
        spinner.setPackageId(packageId, spinner);

        TextView emptyText = (TextView) findViewById(R.id.empty_text);
        if (emptyText != null) {
            emptyText.setText(R.string.list_app_no_sensors);
        }

        // Set button routing for notification duration
        final Button notificationButton = (Button) findViewById(R.id.notificationButton);
        // The selected state reflects StorageUtils.isPackageNotified at the time of onStart. A
        // click opens NotificationsAppDetailsActivity with the package id and name extras.
        if (notificationButton != null) {
            updateNotificationButton(
                    StorageUtils.isPackageNotified(PackageStatsActivity.this, this.packageName));
            notificationButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Telemetry.logScreenEvent(Telemetry.AppScreenEvent.USAGE_TRACKER_NOTIFY_CLICKED,
                            packageName, "all_sensors", v, null);
                    Intent intent = new Intent(v.getContext(), NotificationsAppDetailsActivity
                            .class);
                    intent.putExtra("NotificationsAppDetailsActivity.extra.PACKAGE_ID", packageId);
                    intent.putExtra("NotificationsAppDetailsActivity.extra.PACKAGE_NAME", packageName);
                    v.getContext().startActivity(intent);
                }
            });
        }
        // Set button routing for permission changes
        final Button permissionButton = (Button) findViewById(R.id.permissionButton);
        // Selected while PermissionHelper reports any requested permission of the package as
        // allowed. A click opens the package's permission settings, passing -1 as the last
        // argument.
        if (permissionButton != null) {
            updatePermissionButton(PermissionHelper.isAnyRequestedPermissionAllowed(this, packageName, true));
            permissionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Telemetry.logScreenEvent(Telemetry.AppScreenEvent.USAGE_TRACKER_PERMISSION_CLICKED,
                            packageName, "all_sensors", view,
                            null);
                    PermissionHelper.openPermissionSettings(view.getContext(), packageName, -1);
                }
            });
        }
        // Set button routing for application info
        Button appInfoButton = (Button) findViewById(R.id.appInfoButton);
        // Opens the system app details screen for package:<name>. FLAG_ACTIVITY_NEW_TASK with
        // FLAG_ACTIVITY_CLEAR_TASK starts it in a fresh task instead of on top of this one.
        if (appInfoButton != null) {
            appInfoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Telemetry.logScreenEvent(Telemetry.AppScreenEvent.USAGE_TRACKER_INFO_CLICKED,
                            packageName, "all_sensors", view,
                            null);
                    Intent appInfoIntent = new Intent(android.provider.Settings
                            .ACTION_APPLICATION_DETAILS_SETTINGS);
                    appInfoIntent.setData(Uri.fromParts("package", packageName, null));
                    appInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appInfoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    view.getContext().startActivity(appInfoIntent);
                }
            });
        }
        // The adapter starts with no cursor, and the empty views stay visible until onCursorLoaded
        // hides them. restartLoader discards any existing loader 0, so a new PackageStatsLoader is
        // built with the current packageName instead of reusing one from an earlier onStart.
        statsAdapter = new SensorStatsAdapter(this, null, false);
        setListAdapter(statsAdapter);
        DtekUtils.setEmptyViewsVisible(this, true);
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Loads the PackageStats rows for one package, ordered by sensorCount DESC, and turns them
     * into display rows. sensorsTrackable is fixed at construction: it is true unless the
     * package's stored trust status is 1.
     */
    public static class PackageStatsLoader extends ForceReloadCursorLoader {
        private int sortMode = 0;
        private String packageName;
        private boolean sensorsTrackable;

        public PackageStatsLoader(Context context, String name, int sortOrder) {
            super(context,
                    DashboardContract.PackageStats.uri,
                    SensorStatsAdapter.StatsQuery.PROJECTION,
                    "packageStats_packageName=?",
                    new String[]{name},
                    "packageStats_sensorCount DESC");
            sortMode = sortOrder;
            packageName = name;
            long packageId = StorageUtils.queryPackageId(
                    getContext(), packageName);
            sensorsTrackable = StorageUtils.getPackageTrusted(getContext(),
                    packageId) != 1;
        }

        /**
         * Builds the rows shown in the list from the package statistics cursor,
         * adding rows for available sensors without data and for untracked sensors.
         */
        @Override
        protected Cursor processCursor(Cursor cursor) {
            // The input is read as column 1 sensor type, 2 count for the period, 3 all-time count
            // and 4 timestamp. Output rows follow PROJECTION_WITH_SENSOR and add the sensor name,
            // notify flag, permission flag and a position.
            MatrixCursor output = new MatrixCursor(SensorStatsAdapter.StatsQuery
                    .PROJECTION_WITH_SENSOR);
            // Maps the sensor name to its entry, so the rows are sorted by sensor name.
            TreeMap<String, SensorEntry> sensorsInDatabase = new TreeMap<String, SensorEntry>();
            // Records the type of every kept data row, so the availability pass below adds
            // placeholders only for sensors without data.
            ArrayList<Integer> sensorsFoundInDatabase = new ArrayList<Integer>();
            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and
            // the output holds only placeholder and untracked rows.
            cursor.moveToFirst();
            // Counts the rows emitted so far; it becomes the position column of each row added
            // after the data loop.
            int sensorCount = 0;
            while (!cursor.isAfterLast()) {
                int sensorType = cursor.getInt(1);
                // Rows whose type is neither tracked nor untracked are dropped, and this pass adds
                // no placeholder for them.
                if (SensorUtils.isTrackedSensor(sensorType)
                        || SensorUtils.isUntrackedSensor(sensorType)) {
                    int sensorCountForPeriod = cursor.getInt(2);
                    int timestamp = cursor.getInt(4);
                    int sensorNotified = 0;
                    // Notified if the sensor is highly sensitive and the package isn't trusted.
                    if (StorageUtils.getSensorSensitivity(
                            getContext(), sensorType) == 1
                            && sensorsTrackable) {
                        sensorNotified = 1;
                    }
                    // Set to 1 when the package does not hold the sensor's permission group.
                    int permissionChanged = 0;
                    String permissionGroup = SensorUtils.getPermissionGroup(sensorType);
                    if (!PackagePermissions.groupHasPermissionForPackage(getContext(), permissionGroup,
                            packageName, true)) {
                        permissionChanged = 1;
                    }
                    // Add the sensor to the list of available sensors from the database.
                    sensorsFoundInDatabase.add(sensorType);
                    String sensorName = SensorUtils.getSensorName(getContext(), sensorType);
                    // With sortMode 0, data rows are written at once in query order and carry
                    // their input cursor position. Otherwise they are held in the name-keyed map,
                    // where a later sensor with the same name replaces an earlier one.
                    if (sortMode == 0) {
                        int sensorAllTimeCount = cursor.getInt(3);
                        output.addRow(new Object[]{
                                packageName,
                                sensorType,
                                sensorCountForPeriod,
                                sensorAllTimeCount,
                                timestamp,
                                sensorName,
                                sensorNotified,
                                permissionChanged,
                                cursor.getPosition(),
                        });
                        ++sensorCount;
                    } else {
                        sensorsInDatabase.put(sensorName,
                                new SensorEntry(
                                        cursor.getPosition(),
                                        sensorType,
                                        sensorCountForPeriod));
                    }
                }
                cursor.moveToNext();
            }
            // Each sensor the package can use but that has no data row gets a placeholder, with
            // position -1 and count 0, in the same name-sorted map. For example, with sortMode 0,
            // data rows for two sensors plus one available sensor without data give the two data
            // rows first and the placeholder third.
            int[] availableSensors = SensorUtils.getSensorsForPackage(
                    getContext(), packageName);
            for (int i = 0; i < availableSensors.length; ++i) {
                if (!sensorsFoundInDatabase.contains(availableSensors[i])) {
                    // Add a dummy row for the sensor we didn't find in the data.
                    sensorsInDatabase.put(
                            SensorUtils.getSensorName(getContext(), availableSensors[i]),
                            new SensorEntry(-1, availableSensors[i], 0));
                }
            }
            // Walk through the sorted sensors and add them onto the output list.
            Iterator<Map.Entry<String, SensorEntry>> iterator =
                    sensorsInDatabase.entrySet().iterator();
            // Writes the map out in sensor-name order; in sortMode 0 it holds only placeholders.
            // sensorNotified here checks trust through StorageUtils again instead of using
            // sensorsTrackable, and removing each entry leaves the map empty.
            while (iterator.hasNext()) {
                Map.Entry<String, SensorEntry> sensorEntry = iterator.next();
                SensorEntry se = sensorEntry.getValue();
                int sensorNotified = 0;
                // Notified if the sensor is highly sensitive and the package isn't trusted.
                long packageId = StorageUtils.queryPackageId(getContext(), packageName);
                if (StorageUtils.getSensorSensitivity(getContext(), se.sensorType)
                        == 1
                        && StorageUtils.getPackageTrusted(getContext(), packageId) !=
                        1) {
                    sensorNotified = 1;
                }
                int permissionChanged = 0;
                String permissionGroup =
                        SensorUtils.getPermissionGroup(se.sensorType);
                if (!PackagePermissions.groupHasPermissionForPackage(getContext(), permissionGroup,
                        packageName, true)) {
                    permissionChanged = 1;
                }
                // Add pseudo-rows for sensors without data.
                if (se.cursorPosition < 0) {
                    output.addRow(new Object[]{
                            packageName,
                            se.sensorType,
                            0,  /* no events in a period */
                            0,  /* no events ever */
                            0,  /* no timestamp */
                            SensorUtils.getSensorName(
                                    getContext(), se.sensorType),
                            sensorNotified,
                            permissionChanged,
                            sensorCount,  /* row number for this */
                    });
                } else {
                    // Data rows are read again from the input cursor at the position saved in the
                    // first pass, so that cursor must still be open. Their position column is
                    // sensorCount, not the input position.
                    cursor.moveToPosition(se.cursorPosition);
                    output.addRow(new Object[]{
                            packageName,
                            cursor.getInt(1),
                            cursor.getInt(2),  /* row count for period */
                            cursor.getInt(3),
                            cursor.getInt(4),
                            sensorEntry.getKey(),  /* sensorName */
                            sensorNotified,
                            permissionChanged,
                            sensorCount,  /* position */
                    });
                }
                // Every row written, whether placeholder or data, advances the position.
                ++sensorCount;
                iterator.remove();
            }
            // Create a sorted mapping from the sensor name to the raw type for each
            // untracked sensor of the package.
            TreeMap<String, Integer> untrackedSensors = new TreeMap<String, Integer>();
            // Untracked sensors come last in every sort mode, sorted by name; two types with the
            // same name collapse into one row.
            int[] notTrackedSensors = SensorUtils.getUntrackedSensorsForPackage(
                    getContext(), packageName);
            for (int i = 0; i < notTrackedSensors.length; ++i) {
                untrackedSensors.put(
                        SensorUtils.getSensorName(getContext(), notTrackedSensors[i]),
                        notTrackedSensors[i]);
            }
            // Add a row for each untracked sensor with a -1 count and a -1 timestamp,
            // appended to the end of the list.
            for (Map.Entry<String, Integer> sensorEntry : untrackedSensors.entrySet()) {
                int sensorType = sensorEntry.getValue();
                // onListItemClick checks the -1 in the period-count column to show
                // UntrackedSensorDialog. The permission column is -1 here, where other rows use 0
                // or 1.
                output.addRow(new Object[]{
                        packageName,
                        sensorType,
                        -1,   /* The negative count indicates it's unsupported */
                        0,    /* We don't include all-time counts yet */
                        -1,   /* The -1 timestamp indicates no valid value */
                        sensorEntry.getKey(),  /* sensor name */
                        0,   /* We have to exclude the actual notify status here */
                        -1,  /* We have to exclude the actual permission here */
                        sensorCount,  /* position */
                });
                ++sensorCount;
            }
            return output;
        }

        /**
         * Holds one sensor waiting for name-sorted output: its input cursor position (-1 for a
         * placeholder), its type and its count for the period.
         */
        private class SensorEntry {
            public final int cursorPosition;
            public final int sensorType;
            public final int sensorCount;

            public SensorEntry(int cursorPosition, int sensorType, int sensorCount) {
                this.cursorPosition = cursorPosition;
                this.sensorType = sensorType;
                this.sensorCount = sensorCount;
            }
        }
    }

    // The dialog to show upon clicking a row item in the package statistics list that
    // corresponds to an untracked sensor.
    public static class UntrackedSensorDialog extends DialogFragment {
        /**
         * Builds a cancelable message dialog whose only button closes it.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.sensor_untracked_dialog_desc)
                    .setCancelable(true)
                    .setPositiveButton(R.string.sensor_untracked_dialog_confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });

            // Create the alert
            return builder.create();
        }
    }
}
