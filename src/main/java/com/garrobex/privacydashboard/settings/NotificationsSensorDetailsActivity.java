/*
 * Lists, for one sensor type passed in the launching intent, the installed apps that request that
 * sensor's permission, each with its own notification spinner, plus a top spinner that sets every
 * listed app at once. SensorAppsLoader queries the sensor notification settings rows for the
 * sensor, drops apps that are missing or don't request the permission, and returns the rest sorted
 * by app label in a MatrixCursor with an added label column. onLoadFinished hands that cursor to
 * bindCursor, which swaps it into the SimpleCursorAdapter and sets the top spinner. setViewValue
 * binds each row's spinner and icon, and onItemSelected writes spinner changes to the NotfSettings
 * provider and logs them. sensorType must be set in onCreate before the loader starts, because
 * onCreateLoader reads it.
 */
package com.garrobex.privacydashboard.settings;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.ForceReloadCursorLoader;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SensorUtils;
import com.garrobex.privacydashboard.Telemetry;
import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.widgets.NotificationSpinner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import net.sqlcipher.MatrixCursor;

public class NotificationsSensorDetailsActivity extends ListActivity implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemSelectedListener, SimpleCursorAdapter.ViewBinder {
    //
    // Constants
    //

    public final static String TAG = NotificationsSensorDetailsActivity.class.getSimpleName();

    //
    // Types
    //

    interface SensorColumns {
        /**
         * bindCursor and setViewValue read columns by PROJECTION.length minus an offset, so adding
         * or reordering a column here shifts every such index: length - 3 is _id (0), length - 2
         * the package name (1), length - 1 the notification setting (2).
         */
        String[] PROJECTION = new String[]{
                "_id", // 0
                "sensorNotificationsSettings_packageName", // 1
                "sensorNotificationsSettings_notf" // 2
        };

        /**
         * The first three columns match PROJECTION so the same indexes still work. The fourth
         * holds the label that processCursor adds, which feeds the adapter's "appLabel" binding.
         */
        String[] PROJECTION_WITH_LABEL = new String[]{
                "_id",
                "sensorNotificationsSettings_packageName",
                "sensorNotificationsSettings_notf",
                "appLabel"
        };
    }

    public static class SensorAppsLoader extends ForceReloadCursorLoader {
        private int sensorType;

        public SensorAppsLoader(Context context, int sensor) {
            // The sensor id is bound as the string argument of the preset selection. No sort order
            // is passed because processCursor sorts the rows itself.
            super(context, DashboardContract.SensorNotificationsSettings.uri, SensorColumns.PROJECTION,
                    PRESET_SELECTION_SENSOR, new String[]{String.valueOf(sensor)}, null);
            sensorType = sensor;
        }

        @Override
        protected Cursor processCursor(Cursor cursor) {
            // The result keeps only rows that pass the permission check and sorts them by label,
            // holding the label in the extra fourth column.
            MatrixCursor result = new MatrixCursor(SensorColumns.PROJECTION_WITH_LABEL);

            // Key of the map is the app label, values are positions in cursor.
            DtekUtils.TreeListMap<String, Integer> mapping =
                    new DtekUtils.TreeListMap<>(new Comparator<String>() {
                        @SuppressLint("DefaultLocale")
                        public int compareIgnoreCase(String o1, String o2) {
                            // The comparison lower-cases both strings in the default locale, so
                            // "Maps" and "maps" compare equal and their row positions end up under
                            // one key.
                            return o1.toLowerCase().compareTo(o2.toLowerCase());
                        }

                        @SuppressLint("DefaultLocale")
                        @Override
                        public int compare(String lhs, String rhs) {
                            return compareIgnoreCase(lhs, rhs);
                        }
                    });
            PackageManager pm = getContext().getPackageManager();
            // On an empty cursor isAfterLast is already true after moveToFirst, so the loop is
            // skipped and an empty MatrixCursor is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Index 3 - 2 = 1 is the package name column.
                String packageName = cursor.getString(SensorColumns.PROJECTION.length - 2);
                PackageInfo packageInfo = null;
                try {
                    packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
                    if (applicationInfo != null) {
                        // The map key becomes the visible label. If getApplicationInfo throws
                        // after getPackageInfo has succeeded, the key stays the package name and
                        // the row is still kept.
                        packageName = pm.getApplicationLabel(applicationInfo).toString();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    DtekUtils.logDebug(TAG, "App info not found for package: " + packageName,
                            Log.DEBUG);
                }
                // A row is dropped when the package lookup threw (packageInfo is still null) or
                // the app doesn't request this sensor's permission. moveToNext has to run before
                // continue, or the loop would never advance.
                if (packageInfo == null
                        || !SensorUtils.requestsSensorPermission(sensorType, packageInfo)) {
                    cursor.moveToNext();
                    continue;
                }
                // Only the row position is kept. The values are read again from cursor in
                // the second pass.
                mapping.addValue(packageName, cursor.getPosition());

                cursor.moveToNext();
            }

            // Fill new {@link MatrixCursor} in ascending order.
            Iterator<Map.Entry<String, ArrayList<Integer>>> iterator = mapping.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<Integer>> pair = iterator.next();
                // Positions that share a key keep the order they were added in, so apps whose
                // labels compare equal stay in cursor order.
                for (Integer pos : pair.getValue()) {
                    cursor.moveToPosition(pos);
                    // The _id, package name and setting are read from the source row at that
                    // position, and the label comes from the map key.
                    result.addRow(new Object[]{
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getInt(2),
                            pair.getKey()});
                }
                // Each entry is removed once its rows have been copied, so the map is empty by the
                // time the result is returned.
                iterator.remove();
            }

            return result;
        }
    }

    // Selection by sensor type
    private static final String PRESET_SELECTION_SENSOR = "sensorNotificationsSettings_sensor=?";

    //
    // Members
    //

    SimpleCursorAdapter adapter;
    /**
     * Type of the sensor whose notification settings are shown
     */
    private int sensorType = -1;

    //
    // Methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_notifications_sensor_details);

        setActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1. The return below then skips the header, the adapter and
            // the loader setup.
            sensorType = intent.getIntExtra(
                    "NotificationsSensorDetailsActivity.extra.SENSOR_TYPE", -1);
            if (sensorType < 0) {
                DtekUtils.logError(TAG, "Empty extra arguments",
                        new IllegalArgumentException("Empty arguments."));
                finish();
                return;
            }
        }

        ((ImageView) findViewById(R.id.sensor_icon))
                .setImageResource(SensorUtils.getSensorIconRes(sensorType));
        ((TextView) findViewById(R.id.sensor_name)).setText(
                SensorUtils.getSensorName(this, sensorType));

        // _id is bound to the icon view only so that setViewValue gets called for it; setViewValue
        // reads the package name itself. For R.id.name setViewValue returns false, so the adapter
        // shows appLabel as plain text.
        String[] uiBindFrom = {
                "appLabel",
                "sensorNotificationsSettings_notf",
                "_id"
        };
        int[] uiBindTo = {R.id.name, R.id.sensor_details_item_spinner, R.id.item_icon};

        adapter = new SimpleCursorAdapter(this, R.layout.settings_notifications_sensor_details_element,
                null, uiBindFrom, uiBindTo, 0);
        adapter.setViewBinder(this);
        setListAdapter(adapter);

        // onCreateLoader reads sensorType, so this call has to come after the extra has been read.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SensorAppsLoader(this, sensorType);
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        bindCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // clear the adapter of the data
        adapter.swapCursor(null);
    }

    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        NotificationSpinner sensorSpinner = (NotificationSpinner) findViewById(R.id.sensor_all_spinner);

        // With no rows, the top spinner shows the global notification setting from DtekUtils and
        // is disabled. Its listener is attached only in the non-empty branch.
        if (cursor == null || cursor.getCount() == 0) {
            adapter.swapCursor(cursor);
            sensorSpinner.setNotificationPos(
                    DtekUtils.getNotificationsSetting(this), null);
            sensorSpinner.setEnabled(false);
        } else {
            // set state of top spinner
            cursor.moveToFirst();
            // Example: row settings 1, 1, 1 leave 1 on the top spinner, while 1, 1, 2 stop at the
            // third row and set 4.
            int notification = cursor.getInt(SensorColumns.PROJECTION.length - 1); // Last column
            while (cursor.moveToNext()) {
                if (notification != cursor.getInt(SensorColumns.PROJECTION.length - 1)) {
                    // apps have different settings
                    notification = 4;
                    break;
                }
            }
            adapter.swapCursor(cursor);

            sensorSpinner.setNotificationPos(notification, null);
            sensorSpinner.setEnabled(true);
            sensorSpinner.setOnItemSelectedListener(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ContentValues values = new ContentValues();
        ContentResolver resolver = getContentResolver();
        // The id of the spinner that fired tells the top spinner apart from the per-row spinners.
        switch (parent.getId()) {
            case R.id.sensor_all_spinner: {
                NotificationSpinner sensorSpinner = (NotificationSpinner) findViewById(
                        R.id.sensor_all_spinner);
                // When resetNotificationPos returns true, the selection is dropped without a
                // provider write or telemetry.
                if (sensorSpinner.resetNotificationPos(position, null)) {
                    break;
                }
                if (position == 4) {
                    break;
                }
                values.put("notfSettings_enabled", position);

                // A single update matches every NotfSettings row of this sensor. Telemetry gets a
                // null package because the change applies to all apps.
                resolver.update(DashboardContract.NotfSettings.uri, values,
                        "notfSettings_sensor=?",
                        new String[]{Integer.toString(sensorType)});
                Telemetry.logNotificationChange(null,
                        Telemetry.getEnglishString(getApplicationContext(), sensorType),
                        Telemetry.getNotificationFilterName(this, position));
                ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
                break;
            }
            case R.id.sensor_details_item_spinner: {
                NotificationSpinner packageSpinner = (NotificationSpinner) findViewById(
                        R.id.sensor_details_item_spinner);
                // parent is passed so that the reset, package id and name come from the row
                // spinner that fired, not from the view findViewById returned.
                if (packageSpinner.resetNotificationPos(position, parent)) {
                    break;
                }
                if (position == 4) {
                    break;
                }
                int packageId = packageSpinner.getPackageId(parent);
                String packageName = packageSpinner.getPackageName(parent);
                values.put("notfSettings_enabled", position);
                // The update matches only this package's row for this sensor. packageId is the _id
                // that setViewValue stored on the spinner.
                resolver.update(DashboardContract.NotfSettings.uri, values,
                        "notfSettings_packageId=? AND notfSettings_sensor=?",
                        new String[]{Integer.toString(packageId), Integer.toString(sensorType)});
                Telemetry.logNotificationChange(packageName,
                        Telemetry.getEnglishString(getApplicationContext(), sensorType),
                        Telemetry.getNotificationFilterName(this, position));
                break;
            }
            default:
                return;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the stay timer that onResume starts, so each visible stretch is timed once.
        Telemetry.endStayTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        Telemetry.startStayTimer(TAG);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        int viewId = view.getId();
        // Index 1, the package name, is read for every bound view because the icon branch needs
        // it.
        String packageName = cursor.getString(SensorColumns.PROJECTION.length - 2);
        if (viewId == R.id.sensor_details_item_spinner) {
            // Index 0 is the row's _id. It is stored on the spinner as the package id that
            // onItemSelected later uses in its update.
            int packageId = cursor.getInt(SensorColumns.PROJECTION.length - 3);
            int notification = cursor.getInt(SensorColumns.PROJECTION.length - 1);
            NotificationSpinner spinner = (NotificationSpinner) view;

            spinner.setPackageId(packageId, view);
            spinner.setPackageName(packageName, view);
            spinner.setNotificationPos(notification, view);
            // Each row spinner gets this activity as its listener, which routes its selections to
            // the second case in onItemSelected.
            spinner.setOnItemSelectedListener(this);
            return true;
        } else if (viewId == R.id.item_icon) {
            Drawable icon = null;
            ImageView imageView = (ImageView) view;

            PackageManager pm = getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                icon = pm.getApplicationIcon(info);
            } catch (PackageManager.NameNotFoundException e) {
                DtekUtils.logDebug(TAG, "App info not found for package: " + packageName,
                        Log.DEBUG);
            }

            if (icon != null) {
                imageView.setImageDrawable(icon);
            } else {
                // Apps whose info can't be found get the empty app icon.
                imageView.setImageResource(R.drawable.emptyappicon);
            }
            return true;
        }
        // Returning false lets SimpleCursorAdapter bind every other view, here the name text, in
        // its default way.
        return false;
    }
}
