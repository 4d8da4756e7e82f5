package com.garrobex.privacydashboard.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;

import com.garrobex.privacydashboard.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Customized Spinner with sensitive permission specific behaviour.
 */
public class SensitivePermissionSpinner extends AppCompatSpinner {

    private ArrayAdapter<String> adapter = null;

    public SensitivePermissionSpinner(Context context) {
	    super(context);
        initAdapter(context);
    }

    public SensitivePermissionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter(context);
    }

    /**
     * Copied into an ArrayList so the adapter list can grow or shrink.
     */
    private void initAdapter(Context context){
        String[] sensitivePermission = getResources().getStringArray(R.array.sensitive_permission_array);
        ArrayList<String> items = new ArrayList<>(Arrays.asList(sensitivePermission));
        adapter = new ArrayAdapter<String>( context, android.R.layout.simple_spinner_item, items );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setGravity(Gravity.RIGHT);
        setAdapter(adapter);
    }

    /**
     * The view argument is ignored and the sensor id is always read from this spinner, unlike
     * NotificationSpinner. Returns -1 when none was stored.
     */
    public int getSensorId(View parentView) {
        Object data;
        data = this.getTag(R.id.sensor_id);

        if (data != null) {
            return ((int) data);
        } else {
            return -1;  // Further it can be used for a default failed return result.
        }
    }

    /**
     * It stores specified sensitive permission position on this view.
     *
     * @param sensitivePermissionPos Item position for this view that has specified sensitive permission.
     * @param parentView Not used; the position is always stored on this view.
     */
    public void setSensitivePermissionPos(int sensitivePermissionPos, View parentView) {
        setTag(R.id.sensitive_permission_pos, sensitivePermissionPos);
        // No entry is added or removed here, so the position must already exist in the array.
        setSelection(sensitivePermissionPos);
    }

    /**
     * It checks the given position against the stored sensitive permission position.
     * On a match the stored position is cleared.
     *
     * @param sensitivePermissionPos Item position to compare.
     * @param parentView Not used; the position is always read from this view.
     * @return True if it matches the stored sensitive permission position.
     */
    public boolean resetSensitivePermissionPos(int sensitivePermissionPos, View parentView) {
        Object data;
        data = this.getTag(R.id.sensitive_permission_pos);

        // The stored tag must be an Integer, which setSensitivePermissionPos ensures.
        if (data != null && sensitivePermissionPos == (int) data) {
            setTag(R.id.sensitive_permission_pos, -1);
            return true;
        }
        return false;
    }

    /**
     * The view argument is ignored, matching getSensorId, so both methods use this spinner's own
     * tag.
     */
    public void setSensorId(int id, View parentView) {
        this.setTag(R.id.sensor_id, id);
    }
}
