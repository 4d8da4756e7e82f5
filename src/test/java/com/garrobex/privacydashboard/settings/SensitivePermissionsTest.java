/*
 * Checks the sensitive-permissions list, which has one row for each entry of
 * SensorUtils.SUPPORTED_SENSOR_IDS. Each row's spinner position is the stored sensitivity of that
 * sensor. Changing a spinner writes through StorageUtils, and a row click opens that sensor's
 * notification level screen.
 */
package com.garrobex.privacydashboard.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SensorUtils;
import com.garrobex.privacydashboard.content.StorageUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sensitive-permissions list opened from the settings row; a sensor marked sensitive is
 * stored for it, and a row opens that sensor's notification levels.
 */
@RunWith(RobolectricTestRunner.class)
public class SensitivePermissionsTest {
    /**
     * Its constructor registers the service and permissions before the activity starts, and
     * tearDown releases it.
     */
    private final SettingsDevice device = new SettingsDevice();

    @After
    public void tearDown() {
        device.release();
    }

    private static Spinner spinner(ListView list, int position) {
        // Reads the spinner of a laid-out row, so callers wait until enough rows exist.
        return list.getChildAt(position).findViewById(R.id.sensitive_permission_spinner);
    }

    @Test
    public void eachSensorIsMarkedAndOpensItsLevels() {
        SensitivePermissionActivity activity = device.start(SensitivePermissionActivity.class,
                new Intent(device.app, SensitivePermissionActivity.class)).get();
        ListView list = ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.sensitive_permission_container)).getListView();
        // More than four children means rows 0 and 3 are both laid out.
        assertTrue(SettingsDevice.await(() -> list.getChildCount() > 4));
        assertEquals(SensorUtils.SUPPORTED_SENSOR_IDS.length, list.getAdapter().getCount());
        // Rows follow SUPPORTED_SENSOR_IDS: location first, microphone fourth (stored sensitive).
        assertEquals("Location", ((TextView) list.getChildAt(0).findViewById(R.id.sensitive_sensor_name)).getText());
        assertEquals(0, spinner(list, 0).getSelectedItemPosition());
        // Location starts at 0 and the microphone row at 1.
        assertEquals(1, spinner(list, 3).getSelectedItemPosition());

        spinner(list, 0).setSelection(1);
        spinner(list, 3).setSelection(0);
        // Selections are reported only after a layout pass, so the stored values are polled:
        // sensor 1 becomes 1 and sensor 4 becomes 0.
        assertTrue(SettingsDevice.await(() -> StorageUtils.getSensorSensitivity(device.app, 1) == 1
                && StorageUtils.getSensorSensitivity(device.app, 4) == 0));
        // Sensor 2 was not touched and stays at 0.
        assertEquals(0, StorageUtils.getSensorSensitivity(device.app, 2));

        // Row 3 opens the sensor details with the microphone id.
        shadowOf(list).performItemClick(3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationsSensorDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SensorUtils.SENSOR_MIC_ID, intent.getIntExtra("NotificationsSensorDetailsActivity.extra.SENSOR_TYPE", -1));
    }
}
