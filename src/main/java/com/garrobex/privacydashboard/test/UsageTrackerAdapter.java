/*
 * Shows rows of an event cursor in a list, with time, duration, state and data in each row.
 * Columns are read by position in the order of EventColumns.PROJECTION: 1 is the time in epoch
 * milliseconds, 2 the duration, 3 an index into PrivacyEvent.EVENT_STATE_NAMES and 4 the data
 * text. newView inflates the given layout and fills it the same way as bindView.
 */
package com.garrobex.privacydashboard.test;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.garrobex.internal.app.PrivacyEvent;
import com.garrobex.privacydashboard.R;

import java.text.DateFormat;

public class UsageTrackerAdapter extends CursorAdapter {
    /**
     * autoRequery is passed to CursorAdapter unchanged.
     */
    public UsageTrackerAdapter(Context context, Cursor c, boolean autoRequery, int layoutId) {
        super(context, c, autoRequery);

        // The layout inflated for each new row in newView.
        this.layoutId = layoutId;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView time = (TextView) view.findViewById(R.id.time);
        TextView duration = (TextView) view.findViewById(R.id.duration);

        TextView state = (TextView) view.findViewById(R.id.state);
        TextView data = (TextView) view.findViewById(R.id.data);

        // The time column is read as a long and formatted as milliseconds since the epoch.
        time.setText(DateFormat.getDateTimeInstance().format(cursor.getLong(1)));
        // The duration is shown as the raw integer with no unit or formatting.
        duration.setText(String.valueOf(cursor.getInt(2)));

        // State and data views are optional and are skipped when the layout lacks them; time and
        // duration views must exist.
        if (null != state) {
            // The state column must be a valid index into EVENT_STATE_NAMES, or the lookup throws.
            state.setText(PrivacyEvent.EVENT_STATE_NAMES[cursor.getInt(3)]);
        }

        if (null != data) {
            data.setText(cursor.getString(4));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v                   = inflater.inflate(layoutId, parent, false);

        TextView time = (TextView) v.findViewById(R.id.time);
        TextView duration = (TextView) v.findViewById(R.id.duration);
        TextView state = (TextView) v.findViewById(R.id.state);

        time.setText(DateFormat.getDateTimeInstance().format(cursor.getLong(1)));

        TextView data = (TextView) v.findViewById(R.id.data);

        duration.setText(String.valueOf(cursor.getInt(2)));

        if (null != state) {
            state.setText(PrivacyEvent.EVENT_STATE_NAMES[cursor.getInt(3)]);
        }

        if (null != data) {
            data.setText(cursor.getString(4));
        }

        return v;
    }

    /**
     * Reading is by position, so reordering this array changes which column each view shows.
     */
    public static interface EventColumns {
        public static final String [] PROJECTION = new String [] {
                "_id",
                "eventsData_time",
                "eventsData_duration",
                "eventsData_state",
                "eventsData_data",
                "eventsData_quantity",
                "eventsData_isForeground"
        };
    }

    private int layoutId = R.layout.usage_tracker_list_element;
}
