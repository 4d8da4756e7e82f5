/*
 * Tests the per-sensor details screen, SensorStatsActivity, against apps installed on an
 * AppsDevice with recorded events. locationUsers seeds two location users with known foreground
 * and background counts, and open starts the screen for a sensor id. rows flattens each laid-out
 * list row into one string so a whole row can be compared at once. Clicks are checked through the
 * next activity the shadow records.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.garrobex.privacydashboard.content.StorageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The details of one sensor list the apps that used it, most accesses first, then the apps
 * that may use it by name; a row opens the app's usage of the sensor, and the sensor can be
 * marked sensitive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SensorDetailsTest {
    /**
     * JUnit creates a new test instance per test method, so every test gets its own device.
     */
    private final AppsDevice device = new AppsDevice();

    /**
     * Opened as the sensors tab and the sensor menu open it.
     */
    private SensorStatsActivity open(int sensor) {
        // The sensor id travels as the "sensor_type" extra, the same key the usage screen is
        // checked for below.
        return device.start(SensorStatsActivity.class,
                new Intent(device.app, SensorStatsActivity.class).putExtra("sensor_type", sensor));
    }

    /**
     * Only children that are currently laid out are read, so rows below the screen are missed; the
     * fixed qualifiers set the screen size the expected lists fit into.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's texts are joined with single spaces, e.g. "Maps Foreground: 7 Background:
            // 3".
            rows.add(String.join(" ", AppsDevice.texts(list.getChildAt(i))));
        }
        return rows;
    }

    /**
     * Maps: 10 location accesses, 3 in the background; Mail: 4 in the foreground.
     */
    private long[] locationUsers() {
        // Maps holds fine location and Mail holds coarse location; both count as users of sensor 1
        // in the tests below.
        long maps = device.install("com.example.maps", "Maps", "android.permission.ACCESS_FINE_LOCATION");
        long mail = device.install("com.example.mail", "Mail", "android.permission.ACCESS_COARSE_LOCATION");
        for (int i = 0; i < 10; i++) {
            // Events are one hour apart going back from now; the last argument is false for i =
            // 0..2 and true for i = 3..9, which the expected row shows as 3 background and 7
            // foreground.
            device.event(maps, 1, device.now - (i + 1) * AppsDevice.HOUR, 0, i >= 3);
        }
        for (int i = 0; i < 4; i++) {
            // Four events a minute apart, all with the flag true, so Mail shows Foreground: 4 and
            // Background: 0.
            device.event(mail, 1, device.now - (i + 1) * AppsDevice.MINUTE, 0, true);
        }
        return new long[] {maps, mail};
    }

    @Test
    public void listsTheAppsUsingTheSensorAndOpensTheirUsage() {
        locationUsers();
        // Zebra and Atlas hold the permission but have no events, so they appear after the apps
        // with accesses, in name order; Cam lacks a location permission and is not listed.
        device.install("com.example.zebra", "zebra", "android.permission.ACCESS_FINE_LOCATION");
        device.install("com.example.atlas", "Atlas", "android.permission.ACCESS_FINE_LOCATION");
        device.install("com.example.cam", "Cam", "android.permission.CAMERA");
        SensorStatsActivity activity = open(1);

        assertEquals(Arrays.asList("Maps Foreground: 7 Background: 3", "Mail Foreground: 4 Background: 0",
                "Atlas Foreground: 0 Background: 0", "zebra Foreground: 0 Background: 0"), rows(activity.getListView()));
        ListView list = activity.getListView();
        // Position 1 is Mail, the second row after Maps.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent usage = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsageTrackerActivity.class.getName(), usage.getComponent().getClassName());
        // The usage screen gets both the package name and the sensor id.
        assertEquals("com.example.mail 1", usage.getStringExtra("package") + " " + usage.getIntExtra("sensor_type", -1));
    }

    @Test
    public void markingTheSensorSensitiveShowsUntrustedBackgroundAccessesAsSensitive() {
        long[] users = locationUsers();
        // Mail is given trust status 1; the assertion below shows its background count is left
        // unchanged.
        StorageUtils.setPackageTrustStatus(device.app, users[1], 1);
        Spinner sensitivity = open(1).findViewById(R.id.sensitive_permission_spinner);
        // Position 1 of the spinner stores sensitivity 1, which the next assertion reads back.
        sensitivity.setSelection(1);
        // Lets the work started by the selection finish before the stored value is read.
        AppsDevice.settle();
        assertEquals(1, StorageUtils.getSensorSensitivity(device.app, 1));

        // The trusted Mail keeps its background count.
        assertEquals(Arrays.asList("Maps Foreground: 7 Sensitive: 3", "Mail Foreground: 4 Background: 0"),
                rows(open(1).getListView()));
    }

    @Test
    public void untrackedSensorListsTheAppsAllowedItWithoutCountsOrUsage() {
        // Only Fit holds the body-sensors permission; Maps is installed to show that an app with
        // another sensor's permission stays out of the list.
        device.install("com.example.fit", "Fit", "android.permission.BODY_SENSORS");
        device.install("com.example.maps", "Maps", "android.permission.ACCESS_FINE_LOCATION");
        SensorStatsActivity activity = open(SensorUtils.SENSOR_BODY_SENSORS_ID);

        ListView list = activity.getListView();
        // The row holds only the label, with no foreground or background counts.
        assertEquals(Arrays.asList("Fit"), rows(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A click on a row of this sensor starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
