/*
 * Checks that the service keeps the packages table in step with installs, updates and removals.
 * ServiceHost provides the app, the provider and the service controller. packages() and sensors()
 * read rows through it. broadcast() sends a package intent with the uid and replacing extras, then
 * settles so the service has handled it before the next check. The test runs through a stale row
 * dropped at start, a new app gaining rows, a headless app ignored, an update adding a sensor
 * setting, and an uninstall that removes the app's row and events.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.garrobex.privacydashboard.content.DashboardContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Installs, updates and removals keep the package rows in step.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageChangesTest {
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    private List<List<String>> packages(String name) {
        // Returns each matching package row as a one-element list holding its uid.
        return host.rows(DashboardContract.Packages.uri, "packages_packageName='" + name + "'", "packages_uid");
    }

    private List<String> sensors(String name) {
        List<String> sensors = new ArrayList<>();
        // The subquery turns the package name into its _id, so the settings rows, keyed by package
        // id, can be filtered by name.
        for (List<String> row : host.rows(DashboardContract.NotfSettings.uri, "notfSettings_packageId=(SELECT _id"
                + " FROM packages WHERE packages_packageName='" + name + "')", "notfSettings_sensor")) {
            sensors.add(row.get(0));
        }
        // Sorted so the comparison does not depend on the order the provider returns rows.
        Collections.sort(sensors);
        return sensors;
    }

    private void broadcast(String action, String name, int uid, boolean replacing) {
        // A package: URI with the name as its scheme-specific part, the form the platform uses for
        // package broadcasts.
        Intent intent = new Intent(action, Uri.fromParts("package", name, null));
        intent.putExtra(Intent.EXTRA_UID, uid);
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        host.app.sendBroadcast(intent);
        host.settle();
    }

    @Test
    public void installsAndRemovalsKeepPackagesInStep() {
        // stored before, uninstalled while the service was down
        ContentValues gone = new ContentValues();
        // Inserted straight into the provider before the service starts, with no installed package
        // behind it, so the sync at start must drop it.
        gone.put("packages_uid", 10300);
        gone.put("packages_packageName", "com.example.gone");
        host.app.getContentResolver().insert(DashboardContract.Packages.uri, gone);
        host.installApp("com.example.kept", 10200, "android.permission.CAMERA");
        host.start();
        assertEquals(Collections.emptyList(), packages("com.example.gone"));
        assertEquals(Arrays.asList(Arrays.asList("10200")), packages("com.example.kept"));

        host.installApp("com.example.fresh", 10201, "android.permission.CAMERA");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.fresh", 10201, false);
        assertEquals(Arrays.asList(Arrays.asList("10201")), packages("com.example.fresh"));
        // The CAMERA permission alone gives one notification setting, for sensor 5.
        assertEquals(Arrays.asList("5"), sensors("com.example.fresh"));

        // an app with no launcher entry is not tracked
        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.headless";
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        service.applicationInfo.uid = 10202;
        // This package has no activities, so it has no launcher entry.
        shadowOf(host.app.getPackageManager()).installPackage(service);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.headless", 10202, false);
        assertEquals(Collections.emptyList(), packages("com.example.headless"));

        // an update that asks for the contacts too: its notification settings follow
        host.installApp("com.example.fresh", 10201, "android.permission.CAMERA", "android.permission.READ_CONTACTS");
        // An update arrives as REMOVED then ADDED, both with replacing true. The package keeps a
        // single row with its uid, and gains sensor 2 for READ_CONTACTS beside 5.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.fresh", 10201, true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.fresh", 10201, true);
        assertEquals(Arrays.asList(Arrays.asList("10201")), packages("com.example.fresh"));
        assertEquals(Arrays.asList("2", "5"),
                sensors("com.example.fresh"));

        // an uninstall takes the app's events with it
        host.platform.noteCameraEvent(10200, "com.example.kept");
        host.settle();
        // Removed from the package manager before the broadcast, and with replacing false, so this
        // is a real uninstall.
        shadowOf(host.app.getPackageManager()).removePackage("com.example.kept");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.kept", 10200, false);
        assertEquals(Collections.emptyList(), packages("com.example.kept"));
        // The events table is empty, because its only event belonged to the removed app.
        assertEquals(Collections.emptyList(), host.rows(DashboardContract.Events.uri, null, "_id"));
    }
}
