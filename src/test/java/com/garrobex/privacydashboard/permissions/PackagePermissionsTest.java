/*
 * Installs two apps that both request storage and fine location but grants storage to only one,
 * then checks SensorUtils' lists. Storage, an untracked sensor, names only the granted app.
 * Location, a tracked sensor, names both apps.
 */
package com.garrobex.privacydashboard.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garrobex.privacydashboard.SensorUtils;
import com.garrobex.privacydashboard.settings.SettingsDevice;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which apps a sensor lists: an untracked sensor (storage) counts only the apps allowed its
 * permission, a tracked one (location) every app that asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PackagePermissionsTest {
    private static final String STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    private final SettingsDevice device = new SettingsDevice();

    @After
    public void tearDown() {
        device.release();
    }

    @Test
    public void untrackedSensorsCountGrantedAppsTrackedOnesRequesting() {
        // Declares the storage permission group with its single permission, as the platform would
        // hold it.
        device.platformGroup("android.permission-group.STORAGE", STORAGE);
        // The trailing argument is the granted permission. notes gets none, so it requests storage
        // without holding it.
        device.installApp("com.example.files", "Files", new String[]{STORAGE, SettingsDevice.FINE}, STORAGE);
        device.installApp("com.example.notes", "Notes", new String[]{STORAGE, SettingsDevice.FINE});

        assertEquals(Arrays.asList("com.example.files"),
                SensorUtils.getPackagesUsingSensor(device.app, SensorUtils.SENSOR_STORAGE_ID));
        assertArrayEquals(new int[]{SensorUtils.SENSOR_STORAGE_ID},
                SensorUtils.getUntrackedSensorsForPackage(device.app, "com.example.files"));
        // An app that only requests storage gets an empty array, not null.
        assertArrayEquals(new int[0], SensorUtils.getUntrackedSensorsForPackage(device.app, "com.example.notes"));
        assertEquals(new HashSet<>(Arrays.asList("com.example.files", "com.example.notes")),
                new HashSet<>(SensorUtils.getPackagesUsingSensor(device.app, SensorUtils.SENSOR_LOCATION_ID)));
    }
}
