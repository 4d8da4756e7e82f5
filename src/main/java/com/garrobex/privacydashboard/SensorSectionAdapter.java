/*
 * Shows sensors in up to two sections, one for tracked and one for untracked sensors, each under a
 * heading. buildSectionMap walks the cursor once and records where each heading goes in the
 * combined list. It uses the Boolean untracked flag as the header object, which bindHeaderView
 * later turns into a heading text. Item rows are built and bound like those in SensorListAdapter,
 * with column 0 as the sensor type and column 2 as the name.
 */
package com.garrobex.privacydashboard;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.privacydashboard.widgets.SectionCursorAdapter;

import java.util.TreeMap;

/**
 * Adapter that presents sensor data as a list of 2 sections displaying tracked and untracked sensors.
 */
public class SensorSectionAdapter extends SectionCursorAdapter {

    public SensorSectionAdapter(Context context, Cursor c, boolean autoQuery) {
        super(context, c, autoQuery);
    }

    @Override
    protected View newHeaderView(Context context, Object header, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.list_header_element, parent, false);
        // Setting a listener, even a null one, marks the view clickable, so the heading itself
        // handles taps on it.
        v.setOnClickListener(null);

        TextView txtName = (TextView) v.findViewById(R.id.appsHeading);

        v.setTag(R.id.appsHeading, txtName);

        return v;
    }

    @Override
    protected void bindHeaderView(View view, Context context, Object header, int position) {
        final boolean untracked = (Boolean) header;
        TextView txtName = (TextView) view.getTag(R.id.appsHeading);

        // The header object is the Boolean stored by buildSectionMap: true gives the untracked
        // heading and false the tracked one.
        txtName.setText(untracked ? R.string.list_heading_untracked : R.string.list_heading_tracked);
    }

    @Override
    protected View newItemView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.sensors_list_element, parent, false);

        TextView txtName = (TextView) v.findViewById(R.id.name);
        ImageView icon = (ImageView) v.findViewById(R.id.item_icon);
        View divider = v.findViewById(R.id.item_divider);

        v.setTag(R.id.name, txtName);
        v.setTag(R.id.item_icon, icon);
        v.setTag(R.id.item_divider, divider);

        return v;
    }

    @Override
    protected void bindItemView(View view, Context context, Cursor cursor, int position) {
        final TextView name = (TextView) view.getTag(R.id.name);
        ImageView icon = (ImageView) view.getTag(R.id.item_icon);
        final View divider = (View) view.getTag(R.id.item_divider);

        name.setText(cursor.getString(2));

        int iconIdx = SensorUtils.getSensorIconRes(cursor.getInt(0));
        icon.setImageResource(iconIdx);

        // The divider is set on every bind because item views are recycled between positions.
        if (getItemViewType(position+1) == 0) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected TreeMap<Integer, Object> buildSectionMap(Cursor elements) {
        TreeMap<Integer, Object> result = new TreeMap<Integer, Object>();
        int position = 0;
        while (elements.moveToNext()) {
            boolean untrackedSensors = SensorUtils.isUntrackedSensor(elements.getInt(0));
            // Only the first row with each flag gets a header, so rows must already be grouped by
            // flag. The key adds the count of headers placed so far to the row index. For rows
            // tracked, tracked, untracked: row 0 puts false at 0, and row 2, with one header
            // placed, puts true at 3, leaving items at 1, 2 and 4.
            if (!result.containsValue(untrackedSensors)) {
                result.put(result.size() + position, untrackedSensors);
            }
            ++position;
        }

        return result;
    }
}
