/*
 * Opens the app-details screen for apps installed through AppsDevice. It checks the row texts,
 * what a tap on each kind of row starts, the trust spinner, and how the screen reacts to
 * package-removed broadcasts. Event counts and unused-day counts come from events and install
 * timestamps written just before the screen opens.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.privacydashboard.content.StorageUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The details of one app list the sensors it used, the ones it may use, then its untracked
 * sensors; a tracked row opens its usage, an untracked one explains itself, and the app can be
 * trusted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppDetailsTest {
    private final AppsDevice device = new AppsDevice();

    /**
     * Opened as a tap on the app in the apps tab opens it.
     */
    private PackageStatsActivity open(String packageName) {
        return device.start(PackageStatsActivity.class,
                new Intent(device.app, PackageStatsActivity.class).putExtra("package", packageName));
    }

    @Test
    public void listsTheSensorsOfTheAppAndOpensTheirUsage() {
        long maps = device.install("com.example.maps", "Maps", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.BODY_SENSORS");
        // Stores five location (sensor 1) accesses, one to five hours ago. Iterations i = 2, 3 and
        // 4 are foreground, which gives Foreground: 3 and Background: 2.
        for (int i = 0; i < 5; i++) {
            device.event(maps, 1, device.now - (i + 1) * AppsDevice.HOUR, 0, i >= 2);
        }
        PackageStatsActivity activity = open("com.example.maps");

        ListView list = activity.getListView();
        // Camera and microphone have no events and count days from a setting made just now, so
        // they show 0 days. Body sensors falls under Untracked.
        assertEquals(Arrays.asList("Tracked", "Location Foreground: 3 Background: 2", "Camera Not used for 0 days",
                "Microphone Not used for 0 days", "Untracked", "Body sensors"), SensorDetailsTest.rows(list));
        // Position 2 is the Camera row, after the header and Location. Tapping it opens the usage
        // tracker with sensor 5.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent usage = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsageTrackerActivity.class.getName(), usage.getComponent().getClassName());
        assertEquals("com.example.maps 5", usage.getStringExtra("package") + " " + usage.getIntExtra("sensor_type", -1));

        // Position 5 is the untracked body-sensors row. It shows an explanation dialog and starts
        // no screen.
        list.performItemClick(list.getChildAt(5), 5, 0);
        AppsDevice.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(device.app.getString(R.string.sensor_untracked_dialog_desc),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((Spinner) activity.findViewById(R.id.package_trust_spinner)).setSelection(1);
        // Spinner selection 1 stores the app as trusted once the main looper has handled the
        // selection.
        AppsDevice.settle();
        assertEquals(1, StorageUtils.getPackageTrusted(device.app, maps));
    }

    @Test
    public void unusedSensorsCountDaysSinceTheirSettingWasMadeAndWarnPastSixtyDays() {
        long maps = device.install("com.example.maps", "Maps", "android.permission.CAMERA");
        // The install timestamp moves 70 days back before the update, so the camera setting made
        // at install counts from then.
        StorageUtils.updateInstallTimestamp(device.app, device.now - 70 * AppsDevice.DAY);
        // An update asks for the microphone too; the service brings the settings in step.
        device.install("com.example.maps", "Maps", "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        // Brings the settings in step after the update. The new microphone setting counts from 0
        // days while the camera keeps its 70.
        StorageUtils.updateNotificationSettings(device.app, maps, "com.example.maps");
        PackageStatsActivity activity = open("com.example.maps");

        ListView list = activity.getListView();
        // 70 is past sixty days, so the camera row carries the advice to deny the permission and
        // the event_sensitive colour. The microphone, at 0 days, gets neither.
        assertEquals(Arrays.asList("Tracked", "Camera Not used for 70 days: consider denying the permission",
                "Microphone Not used for 0 days"), SensorDetailsTest.rows(list));
        assertEquals(device.app.getColor(R.color.event_sensitive),
                ((TextView) list.getChildAt(1).findViewById(R.id.unused_sensor_list_desc)).getCurrentTextColor());
    }

    @Test
    public void closesWhenTheAppIsUninstalledButNotWhenItIsReplaced() {
        device.install("com.example.maps", "Maps", "android.permission.CAMERA");
        PackageStatsActivity activity = open("com.example.maps");
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.example.maps", null));

        // With EXTRA_REPLACING set, the removal is part of an update, so the screen stays open.
        // new Intent(removed) copies the intent, so the plain broadcast below carries no extra.
        device.app.sendBroadcast(new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
        AppsDevice.settle();
        assertFalse(activity.isFinishing());
        // Without the extra, the removal ends the app, and the screen finishes.
        device.app.sendBroadcast(removed);
        AppsDevice.settle();
        assertTrue(activity.isFinishing());
    }
}
