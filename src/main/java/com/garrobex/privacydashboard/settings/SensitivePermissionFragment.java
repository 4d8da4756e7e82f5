/*
 * Shows one list row for each supported sensor, with its icon and name. Tapping a row opens
 * NotificationsSensorDetailsActivity for that sensor. Rows are built in SUPPORTED_SENSOR_IDS
 * order, and onListItemClick depends on that order to turn a position back into a sensor id.
 */
package com.garrobex.privacydashboard.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SensitivePermissionAdapter;
import com.garrobex.privacydashboard.SensorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SensitivePermissionFragment extends ListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A custom layout for a ListFragment must contain a ListView with the id
        // android.R.id.list. attachToRoot is false because the fragment manager adds the returned
        // view to the container.
        return inflater.inflate(R.layout.fragment_sensitive_permission_sensors_list, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent intent = new Intent();
        // An explicit component means only NotificationsSensorDetailsActivity can receive this
        // intent.
        intent.setComponent(new ComponentName(getActivity(), NotificationsSensorDetailsActivity.class));
        // The rows were built in SUPPORTED_SENSOR_IDS order, so the position gives the sensor.
        // The key is built from the class's simple name and must equal the literal that
        // NotificationsSensorDetailsActivity reads. Renaming that class breaks the match, and the
        // activity then finishes.
        intent.putExtra(NotificationsSensorDetailsActivity.class.getSimpleName() + ".extra.SENSOR_TYPE",
                SensorUtils.SUPPORTED_SENSOR_IDS[position]);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each row map uses the keys listed in from below, and its index matches the sensor's
        // index in SUPPORTED_SENSOR_IDS.
        List<Map<String, Object>> rows = new ArrayList<>();
        int[] sensorIds = SensorUtils.SUPPORTED_SENSOR_IDS;
        for (int i = 0; i < sensorIds.length; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("sensor_icon", SensorUtils.getSensorIconRes(sensorIds[i]));
            row.put("sensor_name", SensorUtils.getSensorName(getContext(), sensorIds[i]));
            rows.add(row);
        }

        String[] from = {"sensor_icon", "sensor_name"};
        int[] to = {R.id.sensitive_sensor_icon, R.id.sensitive_sensor_name};

        // from and to are paired by index: "sensor_icon" goes to the icon view and "sensor_name"
        // to the name view.
        setListAdapter(new SensitivePermissionAdapter(getContext(), rows,
                R.layout.sensitive_permission_sensors_list_element, from, to));
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
