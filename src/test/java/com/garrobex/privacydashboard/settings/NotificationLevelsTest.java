/*
 * Drives the two notification level screens, one for an app's sensors and one for a sensor's apps,
 * on a SettingsDevice that installs Maps (location, camera) and Chat (microphone, location) before
 * each test. Each test starts an activity with the extras it reads and waits for the list to fill
 * its rows. It then changes a spinner and reads back the stored levels through device.level. A
 * row's spinner changes only its own stored row and turns the spinner above to its custom entry,
 * while the spinner above rewrites every listed row and leaves other apps and sensors alone.
 */
package com.garrobex.privacydashboard.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.widgets.NotificationSpinner;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Levels per sensor of one app and levels per app of one sensor: a row's spinner writes its
 * own row, the spinner above writes every row of the app or of the sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationLevelsTest {
    /**
     * Declared before maps and chat because field initializers run in order and installApp needs
     * the device already set up. JUnit builds a new instance for each test, so every test gets
     * freshly installed apps and ids.
     */
    private final SettingsDevice device = new SettingsDevice();

    @After
    public void tearDown() {
        // Clears the spinner-selection system property that the constructor set.
        device.release();
    }
    private final long maps = device.installApp("com.example.maps", "Maps",
            new String[]{SettingsDevice.FINE, SettingsDevice.CAMERA});
    private final long chat = device.installApp("com.example.chat", "Chat",
            new String[]{SettingsDevice.MIC, SettingsDevice.FINE});

    private static String label(ListView list, int position) {
        // getChildAt counts only rows that are laid out, so callers first wait for the child
        // count.
        return ((TextView) list.getChildAt(position).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Picks a level as a user does and lets the write and the list's reload go through.
     */
    private static void pick(NotificationSpinner spinner, int level, BooleanSupplier done) {
        // With real spinner selection the listener runs only after a layout pass, so the write is
        // not done when setSelection returns. await idles the main looper until done holds, and
        // the test fails after 10 seconds.
        spinner.setSelection(level);
        assertTrue(SettingsDevice.await(done));
    }

    private static NotificationSpinner rowSpinner(ListView list, int position, int id) {
        // The spinner id differs between the app screen and the sensor screen.
        return list.getChildAt(position).findViewById(id);
    }

    @Test
    public void appDetailsSetOneSensorOrAllOfTheApp() {
        ListActivity activity = device.start(NotificationsAppDetailsActivity.class,
                new Intent(device.app, NotificationsAppDetailsActivity.class)
                        .putExtra("NotificationsAppDetailsActivity.extra.PACKAGE_ID", maps)
                        .putExtra("NotificationsAppDetailsActivity.extra.PACKAGE_NAME", "com.example.maps")).get();
        ListView rows = activity.getListView();
        // There is one row for each sensor Maps requests, listed as Camera then Location.
        assertTrue(SettingsDevice.await(() -> rows.getChildCount() == 2));
        assertEquals("Maps", ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
        assertEquals("Camera", label(rows, 0));
        assertEquals("Location", label(rows, 1));
        NotificationSpinner all = activity.findViewById(R.id.app_all_spinner);
        // Every stored row starts at level 1, so the spinner for all rows shows position 1.
        assertEquals(1, all.getSelectedItemPosition());

        // Setting Location alone to 3 leaves the two rows unequal, so the all-rows spinner moves
        // to position 4, its custom entry.
        pick(rowSpinner(rows, 1, R.id.app_details_item_spinner), 3, () -> all.getSelectedItemPosition() == 4);
        assertEquals(3, device.level(maps, 1));
        // Only the Maps row for sensor 1 changed; Maps' other row and Chat's location row stay at
        // 1.
        assertEquals(1, device.level(maps, 5));
        assertEquals(1, device.level(chat, 1));
        assertEquals(activity.getString(R.string.notification_custom), all.getSelectedItem());

        // Picking 0 on the all-rows spinner rewrites both Maps rows. Waiting for row 0's spinner
        // to read 0 shows that the list reloaded from the stored values.
        pick(all, 0, () -> rowSpinner(rows, 0, R.id.app_details_item_spinner).getSelectedItemPosition() == 0);
        assertEquals(0, device.level(maps, 1));
        assertEquals(0, device.level(maps, 5));
        assertEquals(1, device.level(chat, 1));
        assertEquals(0, rowSpinner(rows, 0, R.id.app_details_item_spinner).getSelectedItemPosition());

        // App info and permissions both open intents for the Maps package URI.
        activity.findViewById(R.id.appInfoButton).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.parse("package:com.example.maps"), info.getData());
        activity.findViewById(R.id.permissionButton).performClick();
        assertEquals(Uri.parse("package:com.example.maps"), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.notificationButton).performClick();
        // The intent from the notification button is started for real, and the activity not
        // finishing shows that it carries the extras the screen needs.
        assertFalse(device.start(NotificationsAppDetailsActivity.class, shadowOf(activity).getNextStartedActivity()).get().isFinishing());

        // Without the package extras the activity finishes at once.
        assertTrue(device.start(NotificationsAppDetailsActivity.class,
                new Intent(device.app, NotificationsAppDetailsActivity.class)).get().isFinishing());
    }

    @Test
    public void sensorDetailsListRequestingAppsAndSetOneAppOrAll() {
        // A stored location row of an app that no longer asks for location is not listed.
        long camera = device.installApp("com.example.cam", "Cam", new String[]{SettingsDevice.CAMERA});
        // This location row is written straight through the provider under Cam's id, although Cam
        // requests only the camera.
        ContentValues row = new ContentValues();
        row.put("notfSettings_packageId", camera);
        row.put("notfSettings_sensor", 1);
        row.put("notfSettings_enabled", 1);
        device.app.getContentResolver().insert(DashboardContract.NotfSettings.uri, row);

        ListActivity activity = device.start(NotificationsSensorDetailsActivity.class,
                new Intent(device.app, NotificationsSensorDetailsActivity.class)
                        .putExtra("NotificationsSensorDetailsActivity.extra.SENSOR_TYPE", 1)).get();
        ListView rows = activity.getListView();
        // Only Chat and Maps request location, so the Cam row is not counted.
        assertTrue(SettingsDevice.await(() -> rows.getChildCount() == 2));
        assertEquals("Location", ((TextView) activity.findViewById(R.id.sensor_name)).getText().toString());
        assertEquals("Chat", label(rows, 0));
        assertEquals("Maps", label(rows, 1));

        NotificationSpinner all = activity.findViewById(R.id.sensor_all_spinner);
        // Row 1 is Maps. Setting it to 2 makes the location levels differ, so the all-apps spinner
        // shows custom at position 4.
        pick(rowSpinner(rows, 1, R.id.sensor_details_item_spinner), 2, () -> all.getSelectedItemPosition() == 4);
        assertEquals(2, device.level(maps, 1));
        assertEquals(1, device.level(maps, 5));
        assertEquals(1, device.level(chat, 1));

        // Picking 3 for all apps rewrites the location row of every listed app, and waiting on
        // Chat's row spinner covers the list reload.
        pick(all, 3, () -> rowSpinner(rows, 0, R.id.sensor_details_item_spinner).getSelectedItemPosition() == 3);
        assertEquals(3, device.level(maps, 1));
        assertEquals(3, device.level(chat, 1));
        // Rows of other sensors, 5 for Maps and 4 for Chat, keep level 1.
        assertEquals(1, device.level(maps, 5));
        assertEquals(1, device.level(chat, 4));

        // With no sensor extra the activity finishes.
        assertTrue(device.start(NotificationsSensorDetailsActivity.class,
                new Intent(device.app, NotificationsSensorDetailsActivity.class)).get().isFinishing());
    }

    @Test
    public void bothListsEmptyWhenTheirLastAppGoes() {
        // Chat is the only app asking for the microphone, and it goes while both screens show it.
        ListView sensor = device.start(NotificationsSensorDetailsActivity.class,
                new Intent(device.app, NotificationsSensorDetailsActivity.class)
                        .putExtra("NotificationsSensorDetailsActivity.extra.SENSOR_TYPE", 4)).get().getListView();
        ListView app = device.start(NotificationsAppDetailsActivity.class,
                new Intent(device.app, NotificationsAppDetailsActivity.class)
                        .putExtra("NotificationsAppDetailsActivity.extra.PACKAGE_ID", chat)
                        .putExtra("NotificationsAppDetailsActivity.extra.PACKAGE_NAME", "com.example.chat")).get().getListView();
        // The sensor screen lists Chat alone, and Chat's screen lists its two sensors.
        assertTrue(SettingsDevice.await(() -> sensor.getCount() == 1 && app.getCount() == 2));

        shadowOf(device.app.getPackageManager()).removePackage("com.example.chat");
        // The uid is computed as installApp computes it: 10100 plus the length of the 16-character
        // name, so 10116.
        StorageUtils.removePackage(device.app, 10100 + "com.example.chat".length(), "com.example.chat");
        // Both lists reach zero rows without a restart, so each screen reloads when the stored app
        // goes.
        assertTrue(SettingsDevice.await(() -> sensor.getCount() == 0 && app.getCount() == 0));
    }
}
