/*
 * Fills rows of a per-sensor statistics list, one row per app that accessed the sensor type given
 * to the constructor. Each row shows the app's icon and label from the package manager and counts
 * of foreground and background or sensitive accesses with matching activity meters. It also shows
 * a permission indicator that opens the app's permission settings for that sensor. newView caches
 * child views as tags keyed by their ids and bindView reads them back. Cursor columns are read by
 * position in the order of fullProjection.
 */
package com.garrobex.privacydashboard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.privacydashboard.permissions.PermissionHelper;
import com.garrobex.privacydashboard.widgets.ActivityMeter;

/**
 * Adapter that provides data for rows in stats lists. Applications that access the specified sensor type are shown.
 */
public class StatsListAdapter extends CursorAdapter {

    private static final String logTag = StatsListAdapter.class.getSimpleName();

    private int listItemLayout = R.layout.stats_list_element;

    /**
     * One sensor type for the whole list, not per row; it decides which counts are shown and is
     * passed to the permission settings.
     */
    private int sensorType;

    /**
     * Columns that must be included in the query requesting data to construct this object.
     *
     * When updating please also check full projection below.
     */
    public interface SensorStatsColumns {
        /**
         * Indices 0 to 3: package name, total event count, notification flag, background count.
         */
        final String[] sensorProjection = new String[]{"sensorStats_packageName",
                "sensorStats_packageCount",
                "sensorStats_notif",
                "sensorStats_sensorCount_backGround"};

        /**
         * bindView also reads index 4 as sensitivity and index 5 as permission status, so these
         * must keep their positions.
         */
        final String[] fullProjection = new String[]{"sensorStats_packageName",
                "sensorStats_packageCount",
                "sensorStats_notif",
                "sensorStats_sensorCount_backGround",
                "_sensitivity",
                "_permission_status",
                "_id"};
    }

    public StatsListAdapter(int sensorType, Context context, Cursor c, boolean autoQuery) {
        super(context, c, autoQuery);

        this.sensorType = sensorType;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final TextView name = (TextView) view.getTag(R.id.stats_list_name);
        ImageView icon = (ImageView) view.getTag(R.id.stats_list_item_icon);
        ImageView permission = (ImageView) view.getTag(R.id.stats_list_item_permission);

        PackageManager pm = context.getPackageManager();

        final String packageName = cursor.getString(0);
        CharSequence appName = null;
        Drawable appIcon = null;

        // A package the manager cannot find throws NameNotFoundException; the row then falls back
        // to a placeholder icon and the raw package name.
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);

            appIcon = pm.getApplicationIcon(ai);
            appName = pm.getApplicationLabel(ai);
        } catch (PackageManager.NameNotFoundException e) {
            DtekUtils.logDebug(logTag, "App info not found for package: " + packageName, Log.DEBUG);
        }

        if (appIcon != null) {
            icon.setImageDrawable(appIcon);
        } else {
            icon.setImageResource(R.drawable.emptyappicon);
        }

        name.setText(appName != null ? appName : packageName);

        // Column 1 counts all events and column 3 the background ones, so the foreground count is
        // their difference: 10 events with 3 in the background gives 7 in the foreground.
        int backgroundAccessCount = cursor.getInt(3);
        final int eventCount = cursor.getInt(1);
        int accessCount = eventCount - backgroundAccessCount;
        int sensitivityId = cursor.getInt(4);
        int permissionStatus = cursor.getInt(5);

        // Text views are looked up again with findViewById. The unused-sensor text is not cached
        // in newView and is only ever hidden here.
        TextView foregroundTxt = (TextView) view.findViewById(R.id.foreground_stats_list_desc);
        TextView backgroundTxt = (TextView) view.findViewById(R.id.background_stats_list_desc);
        TextView sensitiveTxt = (TextView) view.findViewById(R.id.sensitive_stats_list_desc);
        TextView unusedTxt = (TextView) view.findViewById(R.id.unused_sensor_list_desc);
        ActivityMeter foregroundMeter = (ActivityMeter) view.getTag(R.id.foreground_stats_list_activity_meter);
        ActivityMeter backgroundMeter = (ActivityMeter) view.getTag(R.id.background_stats_list_activity_meter);
        ActivityMeter sensitiveMeter = (ActivityMeter) view.getTag(R.id.sensitive_stats_list_activity_meter);

        // Every optional line is hidden first because a recycled row may still show the lines
        // chosen for a previous app.
        foregroundTxt.setVisibility(View.GONE);
        foregroundMeter.setVisibility(View.GONE);

        backgroundTxt.setVisibility(View.GONE);
        backgroundMeter.setVisibility(View.GONE);

        unusedTxt.setVisibility(View.GONE);

        sensitiveTxt.setVisibility(View.GONE);
        sensitiveMeter.setVisibility(View.GONE);

        // Rows for untracked sensors show no counts, only the name, icon and permission indicator.
        if (!SensorUtils.isUntrackedSensor(sensorType)) {
            foregroundTxt.setText(context.getResources().getString(R.string.foreground_sensor_access_num, accessCount));
            foregroundTxt.setVisibility(View.VISIBLE);
            foregroundMeter.setVisibility(View.VISIBLE);
            foregroundMeter.setEventCount(accessCount);

            // A sensitivity of 1 puts the background count on the sensitive line instead of the
            // background line; any other value uses the background line.
            if (sensitivityId == 1) {
                sensitiveTxt.setVisibility(View.VISIBLE);
                sensitiveTxt.setText(context.getResources().getString(R.string.sensitive_sensor_access_num, backgroundAccessCount));
                sensitiveMeter.setVisibility(View.VISIBLE);
                sensitiveMeter.setEventCount(backgroundAccessCount);
            } else {

                backgroundTxt.setVisibility(View.VISIBLE);
                backgroundTxt.setText(context.getResources().getString(R.string.background_sensor_access_num, backgroundAccessCount));
                backgroundMeter.setVisibility(View.VISIBLE);
                backgroundMeter.setEventCount(backgroundAccessCount);
            }
        }

        // Permission status 0 selects the indicator and uses the on description; any other value
        // is shown as off.
        permission.setSelected(permissionStatus == 0);
        permission.setContentDescription(context.getString(permissionStatus == 0 ? R.string.content_desc_permissions_on : R.string.content_desc_permissions_off));
        // A new listener is set on each bind, so a recycled row opens settings for its current
        // package, captured in the final packageName.
        permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionHelper.openPermissionSettings(view.getContext(), packageName, sensorType);
            }
        });

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(listItemLayout, parent, false);

        TextView name = (TextView) v.findViewById(R.id.stats_list_name);
        ImageView permission = (ImageView) v.findViewById(R.id.stats_list_item_permission);
        TextView foregroundTxt = (TextView) v.findViewById(R.id.foreground_stats_list_desc);
        TextView backgroundTxt = (TextView) v.findViewById(R.id.background_stats_list_desc);
        TextView sensitiveTxt = (TextView) v.findViewById(R.id.sensitive_stats_list_desc);
        ActivityMeter foregroundMeter = (ActivityMeter) v.findViewById(R.id.foreground_stats_list_activity_meter);
        ActivityMeter backgroundMeter = (ActivityMeter) v.findViewById(R.id.background_stats_list_activity_meter);
        ActivityMeter sensitiveMeter = (ActivityMeter) v.findViewById(R.id.sensitive_stats_list_activity_meter);

        ImageView icon = (ImageView) v.findViewById(R.id.stats_list_item_icon);
        // Icons are scaled down to fit without cropping, whatever their size.
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Tags are keyed by the same ids that bindView passes to getTag; if a key differed, getTag
        // would return null there.
        v.setTag(R.id.stats_list_name, name);
        v.setTag(R.id.stats_list_item_icon, icon);
        v.setTag(R.id.stats_list_item_permission, permission);
        v.setTag(R.id.foreground_stats_list_desc, foregroundTxt);
        v.setTag(R.id.foreground_stats_list_activity_meter, foregroundMeter);
        v.setTag(R.id.background_stats_list_desc, backgroundTxt);
        v.setTag(R.id.background_stats_list_activity_meter, backgroundMeter);
        v.setTag(R.id.sensitive_stats_list_desc, sensitiveTxt);
        v.setTag(R.id.sensitive_stats_list_activity_meter, sensitiveMeter);

        return v;
    }
}
