/*
 * Shows, for one sensor type taken from the launching intent, the apps that use that sensor, under
 * a header with controls for the sensor's sensitivity, notifications and permission group. onStart
 * reads the sensor type, wires the header views, installs a StatsListAdapter with no cursor and
 * restarts loader 0. onCreateLoader then builds a SensorStatsLoader from the current sensorType
 * and sortMode, and onLoadFinished hands its cursor to the adapter. The loader queries the stats
 * for that sensor, adds apps that use the sensor but have no stats, and rebuilds every row with
 * per-app notification and permission flags. Tapping a row opens UsageTrackerActivity for that
 * package and sensor.
 */
package com.garrobex.privacydashboard;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.permissions.PackagePermissions;
import com.garrobex.privacydashboard.permissions.PermissionHelper;
import com.garrobex.privacydashboard.settings.NotificationsSensorDetailsActivity;
import com.garrobex.privacydashboard.settings.SettingsActivity;
import com.garrobex.privacydashboard.widgets.ActivityMeter;
import com.garrobex.privacydashboard.widgets.SensitivePermissionSpinner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import android.database.MatrixCursor;

public class SensorStatsActivity extends ListActivity
        implements LoaderManager.LoaderCallbacks, ActionMenuView.OnMenuItemClickListener,
        AdapterView.OnItemSelectedListener {

    private static final String LOG_TAG = SensorStatsActivity.class.getSimpleName();
    /**
     * Created in onStart with no cursor; it gets loader results through swapCursor and is emptied
     * in onLoaderReset.
     */
    private CursorAdapter adapter;
    /**
     * Read from the launching intent in onStart, with 0 when the extra is absent; onCreateLoader,
     * row clicks and the header buttons all read it.
     */
    private int sensorType = 0;
    /**
     * Passed to each new loader: 0 keeps the query's order by package count, and any other value
     * sorts rows by app label. Nothing shown here changes it from 0.
     */
    private int sortMode = 0;
    /**
     * Saved in onPause and applied in onResume so that coming back keeps the list at the same row.
     */
    private int scrollPosition = 0;
    private int scrollOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sensor_stats_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // Back button
        }

        // Let the scroll view take focus before its descendants
        ScrollView overallScrollView = findViewById(R.id.overall_scrollview);
        overallScrollView.setFocusableInTouchMode(true);
        overallScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        ActivityMeter.resetMaxCount();

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.package_details_sort_by, R.layout.spinner_title);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // Set dropdown layout
        // for Spinner


        getLoaderManager();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SensorStatsLoader(this, sensorType, sortMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        SensitivePermissionSpinner sensitivePermissionSpinner = (SensitivePermissionSpinner) findViewById(R.id
                .sensitive_permission_spinner);
        int sensorId = sensitivePermissionSpinner.getSensorId(sensitivePermissionSpinner);
        // Only a false return is treated as the user's own choice. Positions 0 and 1 are then
        // stored directly as the sensitivity value.
        if (!sensitivePermissionSpinner.resetSensitivePermissionPos(position, sensitivePermissionSpinner)) {

            // If user interaction
            Log.d(LOG_TAG, "not internal selection: " + sensorId + " sensitivity is " + position);

            switch (position) {
                case 0: // Sensor is set to be not sensitive
                case 1: // Sensor is set to be sensitive

                    // The position doubles as the stored value: 0 is not sensitive and 1 is
                    // sensitive. The loader turns on hideNotify only when this value is 1.
                    StorageUtils.setSensorSensitivity(getApplicationContext(), sensorId, position);

                    break;
                default:
                    Log.d(LOG_TAG, "Invalid position for Sensitive Permission dropdown");
                    return;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);

        Adapter adapter = getListAdapter();

        Cursor cursor = (Cursor) adapter.getItem(position);

        // Column 1 is the call count. A package added only because it uses an untracked sensor
        // carries -1 there, so tapping it opens nothing. A tracked-sensor package with no stats
        // carries 0 and still opens details.
        if (cursor.getInt(1) >= 0) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(this, UsageTrackerActivity.class));
            intent.putExtra("sensor_type", sensorType);
            String pkgName = cursor.getString(0);
            intent.putExtra("package", pkgName);
            startActivity(intent);
            // Log telemetry - user event
            Telemetry.logScreenEvent(Telemetry.AppScreenEvent.APP_EVENT_DETAILS_CLICKED, pkgName,
                    Telemetry.getEnglishString(getApplicationContext(), sensorType), view, this);

        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // The activity implements the raw LoaderCallbacks interface, so the result arrives as an
        // Object and is cast to Cursor here.
        swapCursor(loader, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Takes the cursor away from the adapter so it stops reading data the loader no longer
        // holds.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The toolbar's home item acts like Back. Any other item goes to the superclass handler.
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int id = menuItem.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save position of scroll view in case user hits back and we return to this Activity.
        scrollPosition = getListView().getFirstVisiblePosition();

        // Save scroll offset
        final View childAt = getListView().getChildAt(0);
        // The offset is the first visible child's top measured from the list padding. For example,
        // a top of 40 with 16 padding saves 24, and setSelectionFromTop in onResume puts that row
        // back 24 pixels down. An empty list has no child, so the offset is 0.
        scrollOffset = (childAt == null) ? 0 : childAt.getTop() - getListView().getPaddingTop();

        // Log telemetry - Stay Timer
        Telemetry.endStayTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        getListView().setSelectionFromTop(scrollPosition, scrollOffset);

        // Refresh the permission button state.
        updatePermissionButton(PackagePermissions.anyPackageHasGroupPermission(this, SensorUtils.getPermissionGroup(sensorType),
                true));

        // Refresh the notification button state.
        updateNotificationButton(StorageUtils.isSensorNotified(this, sensorType));

        // Log telemetry - Stay Timer
        Telemetry.startStayTimer(LOG_TAG);
    }

    @Override
    protected void onStart() {
        super.onStart();


        Intent intent = getIntent();
        // This must be set before restartLoader at the end of onStart, because onCreateLoader
        // reads this field.
        sensorType = intent.getIntExtra("sensor_type", 0);

        setTitle(R.string.app_title_applications);

        ImageView imageView = (ImageView) findViewById(R.id.stats_list_icon);
        if (imageView != null) {
            imageView.setImageResource(SensorUtils.getSensorIconRes(sensorType));
        }

        TextView title = (TextView) findViewById(R.id.name);
        if (title != null) {
            title.setText(SensorUtils.getSensorName(this, sensorType));
        }

        TextView desc = (TextView) findViewById(R.id.desc);
        if (desc != null) {
            desc.setText(SensorUtils.getUsedByText(this, sensorType));
        }

        SensitivePermissionSpinner sensitivePermissionSpinner = (SensitivePermissionSpinner) findViewById(R.id
                .sensitive_permission_spinner);
        // The listener is attached before the stored sensitivity is applied. onItemSelected relies
        // on resetSensitivePermissionPos to tell this setup apart from a user's choice, and it
        // reads the sensor id set below.
        sensitivePermissionSpinner.setOnItemSelectedListener(this);
        sensitivePermissionSpinner.setSensitivePermissionPos(
                StorageUtils.getSensorSensitivity(getApplicationContext(), sensorType), sensitivePermissionSpinner);
        sensitivePermissionSpinner.setSensorId(sensorType, sensitivePermissionSpinner);

        Button notificationButton = (Button) findViewById(R.id.notificationButton);
        if (notificationButton != null) {
            // Untracked sensors have no notifications
            if (SensorUtils.isUntrackedSensor(sensorType)) {
                notificationButton.setVisibility(View.GONE);
            } else {
                notificationButton.setVisibility(View.VISIBLE);

                updateNotificationButton(StorageUtils.isSensorNotified(this, sensorType));

                notificationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Log telemetry - user event
                        Telemetry.logScreenEvent(Telemetry.AppScreenEvent.USAGE_TRACKER_NOTIFY_CLICKED,
                                "all_packages", SensorUtils.getSensorName(getBaseContext(),
                                        sensorType), v, null);
                        // Switch to notification view for the sensor
                        Intent intent = new Intent(v.getContext(), NotificationsSensorDetailsActivity.class);
                        intent.putExtra("NotificationsSensorDetailsActivity.extra.SENSOR_TYPE", sensorType);
                        v.getContext().startActivity(intent);
                    }
                });
            }
        }

        Button permissionButton = (Button) findViewById(R.id.permissionButton);
        if (permissionButton != null) {
            final String permission = SensorUtils.getPermissionGroup(sensorType);
            // With no permission group, only the app install sensor gets a click handler. For
            // every other type the button keeps no listener.
            if (permission == null || permission.length() <= 0) {
                if (sensorType == SensorUtils.SENSOR_APP_INSTALL_ID) {
                    // Without a permission group, the button opens the general app settings.
                    permissionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PermissionHelper.openAppSettings(SensorStatsActivity.this);
                        }
                    });
                }
            } else {
                permissionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Log telemetry - user event
                        Telemetry.logScreenEvent(Telemetry.AppScreenEvent.USAGE_TRACKER_PERMISSION_CLICKED,
                                "all_packages", SensorUtils.getSensorName(getBaseContext(),
                                        sensorType), v, null);
                        // Switch to permission view for the permission group
                        PermissionHelper.openPermissionAppsSettings(v.getContext(), permission);
                    }
                });
            }
        }

        // Starts with no cursor. Rows appear once onLoadFinished swaps in the loader's result.
        adapter = new StatsListAdapter(sensorType, this, null, false);
        setListAdapter(adapter);

        // Make sure the client service is enabled.
        DtekUtils.setServiceEnabled(this, true);

        // Restarting drops any earlier loader, so onCreateLoader runs again on every start with
        // the sensorType read above.
        getLoaderManager().restartLoader(0, null, this);
    }

    public void swapCursor(Loader<Cursor> loader, Cursor newCursor) {
        adapter.swapCursor(newCursor);
    }

    /**
     * The selected state marks notifications as on, and the content description is switched with
     * it so accessibility services report the same state.
     */
    private void updateNotificationButton(boolean notificationsOn) {
        Button button = (Button)findViewById(R.id.notificationButton);
        button.setSelected(notificationsOn);
        button.setContentDescription(getString(notificationsOn ? R.string.content_desc_notification_settings_on :
                R.string.content_desc_notification_settings_off));
    }

    /**
     * The selected state shows whether any package holds the sensor's permission group, with a
     * matching content description.
     */
    private void updatePermissionButton(boolean permissionsOn) {
        Button button = (Button)findViewById(R.id.permissionButton);
        button.setSelected(permissionsOn);
        button.setContentDescription(getString(permissionsOn ? R.string.content_desc_permissions_on :
                R.string.content_desc_permissions_off));
    }
    /**
     * Queries the stats rows for one sensor type, ordered by package count in descending order,
     * and rewrites them in processCursor. The sensitivity check is taken once, when the loader is
     * built.
     */
    public static class SensorStatsLoader extends ForceReloadCursorLoader {
        private int sortMode = 0;
        private int sensorType;
        private boolean notificationsEnabled;

        public SensorStatsLoader(Context context, int sensorType, int sortMode) {

            // The selection binds the sensor type as a string argument to filter rows to that
            // sensor.
            super(context, DashboardContract.SensorStats.uri, StatsListAdapter.SensorStatsColumns.sensorProjection,
                    "sensorStats_sensor=?", new String[]{String.valueOf(sensorType)},
                    "sensorStats_packageCount DESC");
            this.sortMode = sortMode;
            this.sensorType = sensorType;
            // True when the stored sensitivity of the sensor is 1. It is used only for rows
            // written in the first pass; the later pass reads the setting again for each row.
            notificationsEnabled = StorageUtils.getSensorSensitivity(getContext(), this.sensorType) == 1;
        }

        @Override
        protected Cursor processCursor(Cursor cursor) {
            // Each output row holds, in order: package name, call count, sensitive value, sensor
            // count, hideNotify as 1 or 0, optInOptOut as 1 or 0, and a position.
            MatrixCursor matrixCursor = new MatrixCursor(StatsListAdapter.SensorStatsColumns.fullProjection);

            // Holds every package seen in the query, so the later pass adds only packages that
            // have no stats row.
            ArrayList<String> packagesShown = new ArrayList<>();

            // Custom Comparator for Case Insensitive Sorting
            DtekUtils.TreeListMap<String, PackageEntry> allPackagesMap = new DtekUtils.TreeListMap<>(new
                    Comparator () {

                /**
                 * Compares two Strings, ignoring their case.
                 *
                 * @return negative, zero or positive as str1 is less than, equal to or greater than str2
                 */
                        @SuppressLint({"DefaultLocale"})
                        public int compareIgnoreCase (String str1, String str2)
                        {
                            // Lowercases with the default locale, as the SuppressLint annotation
                            // acknowledges.
                            return str1.toLowerCase().
                                    compareTo(str2.toLowerCase());
                        }

                        @Override
                        @SuppressLint({"DefaultLocale"})
                        public int compare (Object o1, Object o2)
                        {
                            return compareIgnoreCase((String) o1, (String) o2);
                        }

            });

            PackageManager packageManager = getContext().getPackageManager();

            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop does not run
            // and only packages without stats are written.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String packageName = cursor.getString(0);
                int callCount = cursor.getInt(1);
                int sensorCount = cursor.getInt(3);
                // get the package's DB identifier
                long packageId = StorageUtils.queryPackageId(getContext(), packageName);
                // Determine if package allow sensor notification
                boolean hideNotify = notificationsEnabled
                        && StorageUtils.getPackageTrusted(getContext(), packageId) != 1;
                String permissionGroup = SensorUtils.getPermissionGroup(sensorType);
                // optInOptOut is set when the package does not hold the sensor's permission group.
                boolean optInOptOut = !PackagePermissions.groupHasPermissionForPackage(getContext(), permissionGroup,
                        packageName, true);
                packagesShown.add(packageName);

                // With sortMode 0, rows are written here in query order, and the last column keeps
                // the source row index. Otherwise only that index is kept, and the row is read
                // again later in label order.
                if (this.sortMode == 0) { // By Call Count
                    int sensitive = cursor.getInt(2);
                    matrixCursor.addRow(new Object[]{packageName, callCount, sensitive, sensorCount, hideNotify ? 1 :
                            0, optInOptOut ? 1 : 0, cursor.getPosition()});
                } else { // Need to sort
                    allPackagesMap.addValue(DtekUtils.getAppLabel(packageManager, packageName),
                            new PackageEntry(cursor.getPosition(), packageName, callCount, sensorCount));
                }
                cursor.moveToNext();
            }

            // Add packages using the sensor that are not in the stats
            ArrayList<String> packageNames = SensorUtils.getPackagesUsingSensor(getContext(), sensorType);

            // Packages with no stats get counts of -1 for untracked sensors and 0 otherwise.
            // onListItemClick opens details only for counts of 0 or more.
            int missingCount = SensorUtils.isUntrackedSensor(sensorType) ? -1 : 0;
            for (int i = 0; i < packageNames.size(); i++) {
                String packageName = packageNames.get(i);
                // This is a linear search over the package names already taken from the query.
                if (!packagesShown.contains(packageName)) {
                    allPackagesMap.addValue(DtekUtils.getAppLabel(packageManager, packageName),
                            new PackageEntry(-1, packageName, missingCount, missingCount));
                }
            }

            // Running index of the rows written below. Regenerated rows store it as their
            // position, while copied rows store their source index. With sortMode 0 the map holds
            // only packages without stats, so those rows follow the query rows.
            int pos = 0;
            for (Iterator iterator = allPackagesMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ArrayList<PackageEntry> packages = (ArrayList<PackageEntry>) entry.getValue();
                for (PackageEntry pkgEntry : packages) {
                    // Regenerate missing packages, otherwise copy old rows.
                    if (pkgEntry.cursorPosition < 0) {
                        long pkgId = StorageUtils.queryPackageId(getContext(), pkgEntry.packageName);
                        boolean hideNotify = StorageUtils.getSensorSensitivity(getContext(), sensorType) == 1
                                && StorageUtils.getPackageTrusted(getContext(), pkgId) != 1;
                        String permissionGroup = SensorUtils.getPermissionGroup(sensorType);
                        boolean optInOptOut = !PackagePermissions.groupHasPermissionForPackage(getContext(),
                                permissionGroup, pkgEntry.packageName, true);
                        matrixCursor.addRow(new Object[]{pkgEntry.packageName, pkgEntry.packageCount, false,
                                pkgEntry.sensorCount, hideNotify ? 1 : 0, optInOptOut ? 1 : 0, pos});
                    } else {
                        // The first pass left the cursor past the last row, so it moves back to
                        // the stored index to read the original values.
                        cursor.moveToPosition(pkgEntry.cursorPosition);

                        String packageName = cursor.getString(0);
                        int callCount = cursor.getInt(1);
                        int sensitive = cursor.getInt(2);
                        int sensorCount = cursor.getInt(3);
                        long packageId = StorageUtils.queryPackageId(getContext(), pkgEntry.packageName);
                        boolean hideNotify = StorageUtils.getSensorSensitivity(getContext(), sensorType) == 1
                                && StorageUtils.getPackageTrusted(getContext(), packageId) != 1;
                        String permissionGroup = SensorUtils.getPermissionGroup(sensorType);
                        boolean optInOptOut = !PackagePermissions.groupHasPermissionForPackage(getContext(),
                                permissionGroup, pkgEntry.packageName, true);

                        matrixCursor.addRow(new Object[]{packageName, callCount, sensitive, sensorCount,
                                hideNotify ? 1 : 0, optInOptOut ? 1 : 0, pkgEntry.cursorPosition});
                    }
                    pos++;
                }

                // Removes each label's entry once all its rows are written.
                iterator.remove();
            }

            return matrixCursor;
        }

        /**
         * Carries what the second pass needs to write one row. A cursorPosition of -1 means the
         * package had no stats row, and packageCount holds the call count.
         */
        private class PackageEntry {
            public final String packageName;
            public final int packageCount;
            public final int sensorCount;
            public final int cursorPosition;

            /**
             * The constructor takes cursorPosition first, which differs from the order the fields
             * are declared in.
             */
            public PackageEntry(int cursorPosition, String packageName, int packageCount, int sensorCount) {
                this.cursorPosition = cursorPosition;
                this.packageName = packageName;
                this.packageCount = packageCount;
                this.sensorCount = sensorCount;
            }
        }
    }
}
