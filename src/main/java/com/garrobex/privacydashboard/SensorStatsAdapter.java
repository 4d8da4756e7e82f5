/*
 * Shows the sensor usage stats for one app in two sections, tracked and untracked sensors, on top
 * of SectionCursorAdapter. buildSectionMap walks the cursor once and records the list position of
 * each section header. The parent adapter then calls newHeaderView and bindHeaderView for those
 * positions, and newItemView and bindItemView for sensor rows. Each row shows the sensor's name
 * and icon and a permission icon that opens the permission settings. A used sensor shows
 * foreground counts plus either background or sensitive counts; an unused one shows how long it
 * has been since its last event. bindItemView reads columns 5 to 7, so the cursor must use
 * PROJECTION_WITH_SENSOR.
 */
package com.garrobex.privacydashboard;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.permissions.PermissionHelper;
import com.garrobex.privacydashboard.widgets.ActivityMeter;
import com.garrobex.privacydashboard.widgets.SectionCursorAdapter;

import java.util.TreeMap;

/**
 * An adapter for displaying sensor stats for a particular app package.
 */
public class SensorStatsAdapter extends SectionCursorAdapter {

    /**
     * The columns required by the cursor adapter.
     */
    public interface StatsQuery {
        /**
         * Lacks the name, sensitivity and permission columns that bindItemView reads, so it is not
         * enough for binding rows.
         */
        String[] PROJECTION = {
                "packageStats_packageName",
                "packageStats_sensor",
                "packageStats_sensorCount",
                "packageStats_notif",
                "packageStats_sensorCount_backGround"
        };

        /**
         * Indices used by bindItemView: 0 package, 1 sensor id, 2 total count, 4 background count,
         * 5 name, 6 sensitivity, 7 permission status.
         */
        String[] PROJECTION_WITH_SENSOR = {
                "packageStats_packageName",
                "packageStats_sensor",
                "packageStats_sensorCount",
                "packageStats_notif",
                "packageStats_sensorCount_backGround",
                "_sensorName",
                "_sensitivity",
                "_permissionStatus",
                "_id"
        };
    }

    /**
     * Creates an SensorStatsAdapter instance.
     *
     * @param context The context.
     * @param c       The cursor from which to get the data.
     * @param autoRequery Passed on to the parent adapter.
     */
    public SensorStatsAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View newHeaderView(final Context context, Object item, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View headerView = layoutInflater.inflate(R.layout.list_header_element, parent, false);
        // Setting a click listener, even null, makes the header clickable, so it takes taps itself
        // instead of passing them to the list as item clicks.
        headerView.setOnClickListener(null);

        TextView headerTextView = (TextView) headerView.findViewById(R.id.appsHeading);
        headerView.setTag(R.id.appsHeading, headerTextView);

        return headerView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void bindHeaderView(View headerView, Context context, Object item, int position) {
        TextView headerTextView = (TextView) headerView.getTag(R.id.appsHeading);
        // The item is the Boolean stored by buildSectionMap: true gives the untracked heading and
        // false gives the tracked one.
        headerTextView.setText(((boolean)item) ? R.string.list_heading_untracked : R.string.list_heading_tracked);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View newItemView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.stats_list_element, parent, false);

        TextView nameView = (TextView)view.findViewById(R.id.stats_list_name);
        ImageView sensorIconView = (ImageView)view.findViewById(R.id.stats_list_item_icon);
        ImageView sensePermissionIconView = (ImageView)view.findViewById(R.id.stats_list_item_permission);
        TextView foregroundStatsListDescView = (TextView)view.findViewById(R.id.foreground_stats_list_desc);
        TextView backgroundStatsListDescView = (TextView)view.findViewById(R.id.background_stats_list_desc);
        TextView sensitiveStatsListDescView = (TextView)view.findViewById(R.id.sensitive_stats_list_desc);
        ActivityMeter foregroundStatsListActivityMeterView = (ActivityMeter)view.findViewById(R.id.foreground_stats_list_activity_meter);
        ActivityMeter backgroundStatsListActivityMeterView = (ActivityMeter)view.findViewById(R.id.background_stats_list_activity_meter);
        ActivityMeter sensitiveStatsListActivityMeterView = (ActivityMeter)view.findViewById(R.id.sensitive_stats_list_activity_meter);
        View dividerView = view.findViewById(R.id.stats_list_item_divider);

        // Caching the children as tags lets bindItemView skip repeated lookups.
        view.setTag(R.id.stats_list_name, nameView);
        view.setTag(R.id.stats_list_item_icon, sensorIconView);
        view.setTag(R.id.stats_list_item_permission, sensePermissionIconView);
        view.setTag(R.id.foreground_stats_list_desc, foregroundStatsListDescView);
        view.setTag(R.id.foreground_stats_list_activity_meter, foregroundStatsListActivityMeterView);
        view.setTag(R.id.background_stats_list_desc, backgroundStatsListDescView);
        view.setTag(R.id.background_stats_list_activity_meter, backgroundStatsListActivityMeterView);
        view.setTag(R.id.sensitive_stats_list_desc, sensitiveStatsListDescView);
        view.setTag(R.id.sensitive_stats_list_activity_meter, sensitiveStatsListActivityMeterView);
        view.setTag(R.id.stats_list_item_divider, dividerView);

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindItemView(View view, Context context, Cursor cursor, int position) {
        TextView nameView = (TextView)view.getTag(R.id.stats_list_name);
        TextView foregroundStatsListDesc = (TextView) view.getTag(R.id.foreground_stats_list_desc);
        TextView backgroundStatsListDesc = (TextView)view.getTag(R.id.background_stats_list_desc);
        TextView sensitiveStatsListDesc = (TextView)view.getTag(R.id.sensitive_stats_list_desc);
        // This view is not tagged in newItemView, so it is looked up directly.
        TextView unusedSensorDesc = (TextView)view.findViewById(R.id.unused_sensor_list_desc);

        ImageView sensorIconView = (ImageView)view.getTag(R.id.stats_list_item_icon);
        ImageView sensePermissionIconView = (ImageView)view.getTag(R.id.stats_list_item_permission);
        View dividerView = (View)view.getTag(R.id.stats_list_item_divider);

        final String packageName = cursor.getString(0);
        final int sensorId = cursor.getInt(1);
        final int sensitivity = cursor.getInt(6);

        final int permissionStatus = cursor.getInt(7);

        String name = cursor.getString(5);
        nameView.setText(name);

        int count = cursor.getInt(2);

        int countBg = cursor.getInt(4);
        // Foreground is what remains of the total; for example, 10 accesses with 3 in the
        // background gives 7 in the foreground.
        int countFg = count - countBg;

        ActivityMeter foregroundStatsListActivityMeter = (ActivityMeter) view.getTag(R.id.foreground_stats_list_activity_meter);
        ActivityMeter backgroundStatsListActivityMeter = (ActivityMeter)view.getTag(R.id.background_stats_list_activity_meter);
        ActivityMeter sensitiveStatsListActivityMeter = (ActivityMeter)view.getTag(R.id.sensitive_stats_list_activity_meter);

        // Everything is hidden first because rows are recycled; the branches below show only the
        // parts that apply to this sensor.
        foregroundStatsListDesc.setVisibility(View.GONE);
        foregroundStatsListActivityMeter.setVisibility(View.GONE);
        backgroundStatsListDesc.setVisibility(View.GONE);
        backgroundStatsListActivityMeter.setVisibility(View.GONE);
        sensitiveStatsListDesc.setVisibility(View.GONE);
        sensitiveStatsListActivityMeter.setVisibility(View.GONE);
        unusedSensorDesc.setVisibility(View.GONE);
        // A permission status of 0 means the permission is on: the icon is selected and uses the
        // "on" description.
        sensePermissionIconView.setSelected(permissionStatus == 0);

        String contentDescription = context.getString((permissionStatus == 0) ? R.string.content_desc_permissions_on : R.string.content_desc_permissions_off);
        sensePermissionIconView.setContentDescription(contentDescription);
        // The listener is rebuilt on each bind so it captures this row's package and sensor.
        sensePermissionIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionHelper.openPermissionSettings(view.getContext(), packageName, sensorId);
            }
        });

        // A negative count skips this whole block and leaves every stats view hidden.
        if (count >= 0) {
            long packageId = StorageUtils.queryPackageId (context, packageName);
            long eventTime = StorageUtils.getLatestEventTime(context, packageId, sensorId);
            // The age is measured from the latest stored event for this package and sensor.
            long timeSinceLastEvent = System.currentTimeMillis() - eventTime;
            //time could be negative, use 0 days in that case
            if (timeSinceLastEvent < 0) {
                timeSinceLastEvent = 0;
            }

            if (count == 0) {
                //Show days of inactivity
                String cntText;
                // When the permission is off, a fixed text is shown with no day count.
                if (permissionStatus != 0) {
                    unusedSensorDesc.setTextColor(context.getColor(R.color.list_item_secondary_text_color));
                    cntText = mContext.getResources()
                            .getString(R.string.unused_non_active_permission);
                    unusedSensorDesc.setText(cntText);
                } else {
                    //the text is highlighted if the permission is active and the sensor has not been used
                    //for more than 60 days.
                    if (timeSinceLastEvent <= 60L * 24 * 60 * 60 * 1000) {
                        // The limit is 5,184,000,000 ms. Integer division truncates, so 45.9 days
                        // shows as 45. Anything over 60 days takes the highlighted branch below.
                        unusedSensorDesc.setTextColor(context.getColor(R.color.list_item_secondary_text_color));
                        cntText = mContext.getResources()
                                .getString(R.string.unused_active_permission_short_days,
                                        Long.toString(timeSinceLastEvent / (24 * 60 * 60 * 1000)));
                        unusedSensorDesc.setText(cntText);
                    } else {
                        // The sensitive colour and the long-days text mark a sensor that has had
                        // permission but no use for over 60 days.
                        unusedSensorDesc.setTextColor(context.getColor(R.color.event_sensitive));
                        cntText = mContext.getResources()
                                .getString(R.string.unused_active_permission_long_days,
                                        Long.toString(timeSinceLastEvent / (24 * 60 * 60 * 1000)));
                        unusedSensorDesc.setText(cntText);
                    }
                }
                unusedSensorDesc.setVisibility(View.VISIBLE);
            } else {
                //Show access counts of used sensors
                foregroundStatsListDesc.setText(context.getResources()
                        .getString(R.string.foreground_sensor_access_num, countFg));
                foregroundStatsListDesc.setVisibility(View.VISIBLE);

                foregroundStatsListActivityMeter.setVisibility(View.VISIBLE);
                foregroundStatsListActivityMeter.setEventCount(countFg);

                // 1: sensor marked as sensitive
                if (sensitivity == 1) {
                    // A sensitive sensor shows the background count under the sensitive label and
                    // meter instead of the background ones.
                    sensitiveStatsListDesc.setVisibility(View.VISIBLE);
                    sensitiveStatsListDesc.setText(context.getResources()
                            .getString(R.string.sensitive_sensor_access_num, countBg));

                    sensitiveStatsListActivityMeter.setVisibility(View.VISIBLE);
                    sensitiveStatsListActivityMeter.setEventCount(countBg);
                } else {
                    backgroundStatsListDesc.setVisibility(View.VISIBLE);
                    backgroundStatsListDesc.setText(context.getResources()
                            .getString(R.string.background_sensor_access_num, countBg));

                    backgroundStatsListActivityMeter.setVisibility(View.VISIBLE);
                    backgroundStatsListActivityMeter.setEventCount(countBg);
                }
            }
        }

        // The sensor icon is set on every bind, whichever branch ran above.
        sensorIconView.setImageResource(SensorUtils.getSensorIconRes(sensorId));

        // no divider before a section header (view type 0)
        if (getItemViewType(position+1) == 0) {
            dividerView.setVisibility(View.GONE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TreeMap<Integer, Object> buildSectionMap(Cursor cursor) {
        // Keys are list positions counting the headers already inserted: position = headers so far
        // + index of the first cursor row of that kind. For example, rows tracked, tracked,
        // untracked give {0: false, 3: true}. Only the first row of each kind adds a header, so
        // there are at most two, and rows of one kind must be contiguous for the headers to
        // bracket them. The loop starts from the cursor's current position and leaves the cursor
        // past the last row.
        TreeMap<Integer, Object> sectionMap = new TreeMap<>();
        int idx = 0;
        while (cursor.moveToNext()) {
            int sensorId = cursor.getInt(1);
            boolean isUntracked = SensorUtils.isUntrackedSensor(sensorId);
            if (!sectionMap.containsValue(isUntracked)) {
                sectionMap.put(sectionMap.size() + idx, isUntracked);
            }
            idx++;
        }
        return sectionMap;
    }
}
