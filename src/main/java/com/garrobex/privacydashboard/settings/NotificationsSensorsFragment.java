/*
 * Lists every supported sensor with its notification setting and opens a sensor's details on tap.
 * onActivityCreated attaches an empty SensorListAdapter and starts loader 0, which reads the
 * stored sensor settings from SensorNotfOverview. onLoadFinished does not show that cursor
 * directly. Instead it builds a MatrixCursor with one row per supported sensor, sorted by name,
 * taking each setting from the loaded rows or from the global default, and hands that cursor to
 * the adapter. onListItemClick reads the sensor id back from column 0 of the built row.
 */
package com.garrobex.privacydashboard.settings;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SensorListAdapter;
import com.garrobex.privacydashboard.SensorUtils;
import com.garrobex.privacydashboard.content.DashboardContract;

import java.util.Map;
import java.util.TreeMap;

/**
 * Sensors tab of CustomNotificationsActivity: the supported sensors sorted by name, each showing
 * whether any app notifies for it. Tapping a row or its toggle opens
 * NotificationsSensorDetailsActivity for that sensor.
 */
public class NotificationsSensorsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private SensorListAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new SensorListAdapter(getActivity(), null, false,
                R.layout.settings_notifications_sensor_list_element);
        setListAdapter(adapter);

        // The adapter is set before the loader starts because onLoadFinished writes into it;
        // initLoader reuses a running loader after a recreation.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), DashboardContract.SensorNotfOverview.uri,
                SensorListAdapter.SensorOverviewColumns.sensorProjection, null, null, null);
    }

    /**
     * One row per supported sensor in fullProjection order. A sensor with no stored settings
     * shows the global notification setting.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null result leaves whatever the list shows now.
        if (data == null) {
            return;
        }

        FragmentActivity context = getActivity();
        MatrixCursor cursor = new MatrixCursor(SensorListAdapter.SensorOverviewColumns.fullProjection);
        // Sorted by sensor name; a sensor listed twice in SUPPORTED_SENSOR_IDS gets one row.
        TreeMap<String, Integer> sensorMap = new TreeMap<>();
        for (int sensor : SensorUtils.SUPPORTED_SENSOR_IDS) {
            sensorMap.put(SensorUtils.getSensorName(context, sensor), sensor);
        }

        for (Map.Entry<String, Integer> entry : sensorMap.entrySet()) {
            int sensor = entry.getValue();
            // The global setting is the fallback, and a stored row for this sensor overrides it.
            int notification = DtekUtils.getNotificationsSetting(context);
            // The cursor is rewound so each sensor scans all rows; the work grows as sensors times
            // rows.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                // Column 0 is matched as the sensor id and column 1 is read as its setting, in
                // sensorProjection order; if several rows match, the last one wins.
                if (data.getInt(0) == sensor) {
                    notification = data.getInt(1);
                }
            }
            // Values follow fullProjection: the sensor id goes first and last, the setting second
            // and the name third.
            cursor.addRow(new Object[]{sensor, notification, entry.getKey(), sensor});
        }

        // changeCursor closes the previously built MatrixCursor; the loader's cursor is only read
        // here and stays with the loader.
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the built cursor when the loader's data goes away.
        adapter.changeCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Column 0 of the row is the sensor id, as added in onLoadFinished.
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), NotificationsSensorDetailsActivity.class);
        // The extra key must match the one NotificationsSensorDetailsActivity reads.
        intent.putExtra("NotificationsSensorDetailsActivity.extra.SENSOR_TYPE", cursor.getInt(0));
        startActivity(intent);
    }
}
