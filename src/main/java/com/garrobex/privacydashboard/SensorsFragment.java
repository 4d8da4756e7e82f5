/*
 * Shows the list of sensors with their notification settings. A CursorLoader reads per-sensor
 * settings from the provider, and onLoadFinished turns them into a MatrixCursor. That cursor holds
 * the supported sensors sorted by display name, each with its stored setting or the app-wide
 * default, followed by the untracked sensors with false. The cursor feeds SensorSectionAdapter.
 * Clicking a sensor row opens SensorStatsActivity for that sensor type.
 */
package com.garrobex.privacydashboard;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garrobex.privacydashboard.content.DashboardContract;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import android.database.MatrixCursor;

/*
 * Display as list of sensors
 */
public class SensorsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Created without a cursor in onActivityCreated; it is given a cursor and set as the list
     * adapter only when a load finishes.
     */
    private SensorSectionAdapter sensorAdapter;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sensors_list, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Removes the list's built-in dividers.
        getListView().setDivider(null);

        // Create an empty adapter we will use to display the loaded data.
        sensorAdapter = new SensorSectionAdapter(getActivity(), null, false);

        // Prepare the loader.  Either re-connect with an existing one, or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Now create and return a CursorLoader that will take care of creating a Cursor for the data being displayed.
        return new CursorLoader(getActivity(),
                DashboardContract.SensorNotfOverview.uri,
                SensorListAdapter.SensorOverviewColumns.sensorProjection, null, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data == null) {
            return;
        }

        FragmentActivity context = getActivity();
        int[] sensors = SensorUtils.SUPPORTED_SENSOR_IDS;

        MatrixCursor cursor = new MatrixCursor(SensorListAdapter.SensorOverviewColumns.fullProjection);
        // Keyed by display name so iteration is alphabetical; two sensors with the same name would
        // keep only the later one.
        TreeMap<String, Integer> sensorMap = new TreeMap<>();

        //Sort the categories in a tree map, this way they are automatically sorted by category name
        for (int i=0; i < sensors.length; i++) {
            String name = SensorUtils.getSensorName(context, sensors[i]);
            sensorMap.put(name, sensors[i]);
        }

        for(Iterator iterator = sensorMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iterator.next();
            // This default stays in place when the provider has no row for this sensor.
            int notificationSetting = DtekUtils.getNotificationsSetting(context);
            Integer sensor = entry.getValue();

            // The whole provider cursor is scanned for each sensor, and the last matching row
            // wins.
            if (data != null && data.moveToFirst()) {
                do {
                    if (sensor == data.getInt (0)) {
                        notificationSetting = data.getInt(1);
                    }
                }
                while (data.moveToNext());
            }

            // The sensor id goes in both the first and the last column.
            cursor.addRow(new Object[] { sensor, notificationSetting, entry.getKey(), sensor });
            iterator.remove();
        }

        //add all untracked sensors to the list
        int[] untrackedSensors = SensorUtils.UNTRACKED_SENSOR_IDS;
        for (int i = 0; i < untrackedSensors.length; i++) {
            String name = SensorUtils.getSensorName(context, untrackedSensors[i]);
            // Untracked sensors are added after the sorted ones, in array order, with
            // notifications false.
            cursor.addRow(new Object[] { untrackedSensors[i], false, name, untrackedSensors[i] });
        }

        sensorAdapter.changeCursor(cursor);

        // The adapter is attached only now, after it has a cursor to show.
        setListAdapter(sensorAdapter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the loader's data from the adapter when the loader resets.
        sensorAdapter.changeCursor(null);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // view type 1: sensor row (not a section header)
        if (getListAdapter().getItemViewType(position) == 1) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getActivity(), SensorStatsActivity.class));

            Cursor cursor = (Cursor) this.getListAdapter().getItem(position);
            // Column 0 of the built cursor is the sensor id, which is passed to the stats screen.
            int sensorType = cursor.getInt(0);
            intent.putExtra("sensor_type", sensorType);
            startActivity(intent);
            Telemetry.logScreenEvent(Telemetry.AppScreenEvent.APP_SENSOR_DETAILS_CLICKED, null,
                    Telemetry.getEnglishString(getContext(), sensorType), v, getActivity());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Logged only when the tab becomes visible, not when it is hidden.
            Telemetry.logScreenEvent(Telemetry.AppScreenEvent.APP_PERMISSIONS_TAB_VISIBLE,
                    null, null, getView(), getActivity());
        }
    }
}
