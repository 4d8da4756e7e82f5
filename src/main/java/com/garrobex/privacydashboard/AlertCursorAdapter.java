/*
 * Fills alert rows from a cursor and reacts when a row is tapped. bindView reads one cursor row by
 * column position, resolves the app's label and icon through the PackageManager, and writes the
 * alert text and time. It also stores the package id, package name, sensor id and alert type as
 * view tags. onClick reads those tags back and, by alert type, either opens the usage tracker or
 * shows a single-choice dialog whose confirmed choice opens permission settings, opens package
 * stats or changes the package's trust status.
 */
package com.garrobex.privacydashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.permissions.PermissionHelper;

/**
 * Adapter to handle the alerts on the list.
 */
public class AlertCursorAdapter extends CursorAdapter implements View.OnClickListener {

    private static final String TAG = AlertCursorAdapter.class.getSimpleName();
    /**
     * Layout resource inflated for every new row in newView.
     */
    private int layoutResId;

    /**
     * autoRequery is passed straight to CursorAdapter; resource must be a row layout that contains
     * the alert_* views looked up in bindView.
     */
    public AlertCursorAdapter(Context context, Cursor cursor, boolean autoRequery, int resource) {
        super(context, cursor, autoRequery);
        layoutResId = resource;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // newView only inflates; all content is set in bindView, which CursorAdapter calls for
        // both fresh and recycled rows.
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(layoutResId, parent, false);
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {

        ImageView appIcon = (ImageView) v.findViewById(R.id.alert_app_icon);
        TextView appLabel = (TextView) v.findViewById(R.id.alert_app_name);
        TextView alertText = (TextView) v.findViewById(R.id.alert_description);
        TextView alertTime = (TextView) v.findViewById(R.id.alert_time);
        PackageManager pm = context.getPackageManager();

        // Columns are read by position: 1 alert type, 2 package id, 3 package name, 4 sensor type,
        // 5 unused days, 6 timestamp; a change in the query's column order must be mirrored here.
        String packageName = cursor.getString(3);
        long packageId = cursor.getLong(2);
        int alertType = cursor.getInt(1);
        long unusedDays = cursor.getLong(5);
        long timestamp = cursor.getLong(6);
        int sensorType = cursor.getInt(4);
        // Column 4 is read again here, so sensorName always matches sensorType.
        String sensorName = SensorUtils.getSensorName(context, cursor.getInt(4));

        // If the package is not found, the package name and the placeholder icon are shown, so a
        // recycled row keeps nothing of another app.
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            CharSequence appName = pm.getApplicationLabel(appInfo);
            Drawable icon = pm.getApplicationIcon(appInfo);
            appLabel.setText(appName.toString());
            appIcon.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            //unknown package
            Log.d(TAG, "App info not found for package: " + packageName);
            appLabel.setText(packageName);
            appIcon.setImageResource(R.drawable.emptyappicon);
        }

        // These tags carry the row's data to onClick, keyed by resource ids; the boxed types must
        // match the casts there: packageId is stored as Long, sensorType and alertType as Integer.
        v.setTag(R.id.alert_package_id, packageId);
        v.setTag(R.id.alert_package_name, packageName);
        v.setTag(R.id.alert_sensor_id, sensorType);
        v.setTag(R.id.alert_type, alertType);

        // Alert type 2 uses the unused-permission text, 1 the accessed-sensor text and 3 the
        // sensitive-access text; any other type only logs and leaves alertText unchanged.
        switch (alertType) {

            case 2: {
                // The day count is passed as a string, so unusedDays 30 fills the format argument
                // with "30".
                String formatString = context.getResources().getString(
                        R.string.notification_unused_permission_long_days, sensorName,
                        Long.toString(unusedDays));
                alertText.setText(formatString);
                break;
            }
            case 1: {
                String formatString = context.getString(R.string.content_desc_accessed_sensors_1,
                        sensorName);
                alertText.setText(formatString);
                break;
            }
            case 3: {
                String formatString = context.getString(
                        R.string.content_desc_sensitive_accessed_sensors_1, sensorName);
                alertText.setText(formatString);
                break;
            }
            default: {
                Log.d(TAG, "unknown alert type");
            }
        }

        alertTime.setText(DtekUtils.formatDateTime(context, timestamp));

        // The adapter itself is the listener for every row; onClick knows which row was tapped
        // only through the tags set above.
        v.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // These casts throw if the view was not bound by bindView, because a missing tag comes
        // back as null.
        final String packageName = (String) view.getTag(R.id.alert_package_name);
        final int sensorId = (Integer) view.getTag(R.id.alert_sensor_id);
        final int alertType = (Integer) view.getTag(R.id.alert_type);
        final long packageId = (Long) view.getTag(R.id.alert_package_id);
        AlertDialog.Builder builder;
        switch (alertType) {
            case 1: {
                Intent intent = new Intent(mContext, UsageTrackerActivity.class);
                intent.putExtra("package", packageName);
                intent.putExtra("sensor_type", sensorId);
                // mContext is the adapter's context and may not be an Activity, and starting an
                // activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;
            }
            case 2: {
                builder = new AlertDialog.Builder(mContext);
                // -1 means no item is preselected and null means picking an item does nothing
                // until OK is pressed.
                builder.setSingleChoiceItems(R.array.unused_permission_action_array, -1, null);
                builder.setTitle(R.string.unused_permission_action_title);
                builder.setNegativeButton(R.string.unused_permission_cancel, null);
                builder.setPositiveButton(R.string.unused_permission_ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // If OK is pressed with nothing picked, getCheckedItemPosition
                                // returns -1 and the default branch only logs.
                                int selectedItem =
                                        ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                switch (selectedItem) {
                                    case 0: {
                                        // Choice 0 opens the permission settings for this package
                                        // and sensor; choice 1 opens the stats screen for the
                                        // package.
                                        PermissionHelper.openPermissionSettings(mContext, packageName, sensorId);
                                        break;
                                    }
                                    case 1: {
                                        Intent intent = new Intent(mContext,
                                                PackageStatsActivity.class);
                                        intent.putExtra("package",
                                                packageName);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mContext.startActivity(intent);
                                        break;
                                    }
                                    default: {
                                        Log.d(TAG,
                                                "unknown action for sensitive permission access"
                                                        + " alert");
                                    }
                                }
                            }
                        });
                builder.show();
                break;
            }
            case 3: {
                builder = new AlertDialog.Builder(mContext);
                builder.setSingleChoiceItems(R.array.sensitive_access_action_array, -1, null);
                builder.setTitle(R.string.sensitive_access_action_title);
                builder.setNegativeButton(R.string.sensitive_access_cancel, null);
                builder.setPositiveButton(R.string.sensitive_access_ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Same read as the unused-permission dialog: -1 when nothing was
                                // picked.
                                int selectedItem =
                                        ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                switch (selectedItem) {
                                    case 0: {
                                        // Choice 0 records trust status 1 for the package id
                                        // through StorageUtils; choices 1 and 2 open permission
                                        // settings and the usage tracker.
                                        StorageUtils.setPackageTrustStatus(mContext, packageId,
                                                1);
                                        break;
                                    }
                                    case 1: {
                                        PermissionHelper.openPermissionSettings(mContext, packageName, sensorId);
                                        break;
                                    }
                                    case 2: {
                                        Intent intent = new Intent(mContext, UsageTrackerActivity.class);
                                        intent.putExtra("package", packageName);
                                        intent.putExtra("sensor_type", sensorId);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mContext.startActivity(intent);
                                        break;
                                    }
                                    default: {
                                        Log.d(TAG,
                                                "unknown action for sensitive permission access"
                                                        + " alert");
                                    }
                                }
                            }
                        });
                builder.show();
                break;
            }
            // Taps on rows with an unknown alert type do nothing beyond this log.
            default: {
                Log.d(TAG, "unknown alert type");
            }
        }
    }
}
