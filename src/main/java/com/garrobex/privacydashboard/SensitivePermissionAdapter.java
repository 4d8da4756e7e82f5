package com.garrobex.privacydashboard;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.widgets.SensitivePermissionSpinner;

import java.util.List;
import java.util.Map;

/**
 * Adapter class that handles selection/deselection of the Sensitive/Permission dropdown widget for each sensor.
 */
public class SensitivePermissionAdapter extends SimpleAdapter implements AdapterView.OnItemSelectedListener {
    private static final String TAG = SensitivePermissionAdapter.class.getSimpleName();
    Context context = null;

    /**
     * Constructor initalises the {@link android.widget.SimpleAdapter} with the parameters passed in.
     *
     * @param context The context from which to build the {@link com.garrobex.privacydashboard.SensitivePermissionAdapter}.
     * @param data    A mapping of (String to Object) the Strings to values.
     * @param resource The resource to identify the view.
     * @param from The list of keys from the data.
     * @param to This should be the same length as @param from.
     */
    public SensitivePermissionAdapter(Context context, List<? extends Map<String, ?>> data,
                                      int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }

    /**
     * Sets up the {@link com.garrobex.privacydashboard.widgets.SensitivePermissionSpinner}
     * of the sensor row at the given position.
     *
     * @param position    The position of the view in the list.
     * @param convertView The view to reuse if possible.
     * @param parent      The parent this view will be attached to.
     * @return            A modified view to use for initialising the Dropdown
     *                    widget.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Row position indexes SUPPORTED_SENSOR_IDS directly. The data list must follow that
        // array's order and have no more rows than it, or an ArrayIndexOutOfBoundsException
        // follows.
        int[] sensors = SensorUtils.SUPPORTED_SENSOR_IDS;
        if (v != null) {
            SensitivePermissionSpinner permissionSpinner = (SensitivePermissionSpinner) v.findViewById(R.id.sensitive_permission_spinner);
            // The spinner starts at the stored sensitivity of this row's sensor. Its listener is
            // attached only after the position and sensor id are set.
            permissionSpinner.setSensitivePermissionPos(StorageUtils.getSensorSensitivity(this.context,
                    sensors[position]), v);
            permissionSpinner.setSensorId(sensors[position], convertView);
            // One adapter listens to every row's spinner. onItemSelected recovers the sensor from
            // the spinner itself, not from the row position.
            permissionSpinner.setOnItemSelectedListener(this);
        }
        return v;
    }

    /**
     * If an item from the dropdown is selected, this method is called
     * to update the sensitivity of a particular element in the DB.
     * @param parent   The {@link android.widget.Spinner} that was clicked.
     * @param view     The {@link android.view.View} within the Spinner that was clicked.
     * @param position The position corresponding to the item clicked within the Spinner.
     * @param id       The ID of the item clicked within the Spinner.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // findViewById checks the view's own id first, so when parent is the spinner this returns
        // parent itself.
        SensitivePermissionSpinner sensitivePermSpinner= (SensitivePermissionSpinner)parent.findViewById(R.id.sensitive_permission_spinner);
        int sensorId = sensitivePermSpinner.getSensorId(parent);

        // The choice is stored only when resetSensitivePermissionPos returns false.
        if (sensitivePermSpinner.resetSensitivePermissionPos(position, parent) == false) {
            Log.d(TAG, "not internal Sensor: " + sensorId + " sensitivity is " + position);
            // The selected position itself is stored as the sensitivity, so only positions 0 and 1
            // are written. Any other position is logged and ignored.
            switch (position) {
                case 0:
                case 1:
                    StorageUtils.setSensorSensitivity(context, sensorId, position);
                    break;
                default:
                    Log.d(TAG, "Invalid position for Sensitive Permission dropdown");
                    break;
            }
        }
    }

    /**
     * Called when no value is selected from the dropdown; nothing to do.
     * @param parent the parent from which the item was de-selected.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //do nothing
    }
}
