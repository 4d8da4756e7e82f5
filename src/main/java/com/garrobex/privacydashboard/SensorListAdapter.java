/*
 * Binds rows of a sensor overview cursor to list items that show a sensor's name and icon and,
 * when the layout has one, a notification indicator. newView inflates the layout id passed to the
 * constructor and stores each child view as a tag keyed by its own id. bindView reads those tags
 * back instead of searching the view tree again. Columns are read by position, so the cursor must
 * return them in the order of fullProjection.
 */
package com.garrobex.privacydashboard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.privacydashboard.settings.NotificationsSensorDetailsActivity;

/**
 * Adapter that provides data for sensor list items.
 */
public class SensorListAdapter extends CursorAdapter {

    /**
     * Columns that must be included in the query requesting data to construct this object.
     *
     * When updating please also check full projection below.
     */
    public interface SensorOverviewColumns {
        /**
         * Minimum columns: index 0 is the sensor type and index 1 the notification flag, both read
         * in bindView.
         */
        final String[] sensorProjection = new String[]{
                "sensorNotfOverview_sensor",
                "sensorNotfOverview_notf"};

        /**
         * bindView reads index 2 as the display name, so sensorName must stay third.
         */
        final String[] fullProjection = new String[]{
                "sensorNotfOverview_sensor",
                "sensorNotfOverview_notf",

                "sensorName",
                "_id"};
    }

    /**
     * Layout inflated for every row; it may lack the notification icon, and bindView then skips
     * that part.
     */
    private int layoutId;

    public SensorListAdapter(Context context, Cursor c, boolean autoQuery, int layoutId) {
        super(context, c, autoQuery);
        this.layoutId = layoutId;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final TextView name = (TextView) view.getTag(R.id.name);
        ImageView icon = (ImageView) view.getTag(R.id.item_icon);
        ImageView itemNotification = (ImageView) view.getTag(R.id.item_has_notification);

        final String displayName = cursor.getString(2);

        name.setText(displayName);

        // Captured as final so the click listener opens the details screen for this row's sensor.
        final int sensorType = cursor.getInt(0);
        int iconIdx = SensorUtils.getSensorIconRes(sensorType);
        icon.setImageResource(iconIdx);

        // Any value above zero counts as on: 3 selects the icon and uses the on description, while
        // 0 or a negative value shows off.
        if (itemNotification != null) {
            int showNotification = cursor.getInt(1);
            itemNotification.setSelected(showNotification > 0);
            itemNotification.setContentDescription(context.getString(showNotification > 0 ? R.string.content_desc_notification_settings_on : R.string.content_desc_notification_settings_off));

            itemNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), NotificationsSensorDetailsActivity.class);
                    intent.putExtra("NotificationsSensorDetailsActivity.extra.SENSOR_TYPE", sensorType);
                    view.getContext().startActivity(intent);
                }
            });
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(layoutId, parent, false);

        TextView txtName = (TextView) v.findViewById(R.id.name);
        ImageView icon = (ImageView) v.findViewById(R.id.item_icon);
        ImageView itemNotification = (ImageView) v.findViewById(R.id.item_has_notification);

        v.setTag(R.id.name, txtName);
        v.setTag(R.id.item_icon, icon);
        v.setTag(R.id.item_has_notification, itemNotification);

        return v;
    }
}
