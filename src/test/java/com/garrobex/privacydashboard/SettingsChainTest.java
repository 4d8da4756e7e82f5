/*
 * Walks the settings screens through a SettingsDevice, starting each screen from the intent the
 * previous one recorded, so the chain follows real navigation. Each test instance installs Maps,
 * with fine location and camera, and Chat, with the microphone. One test covers storage size,
 * clearing history, the logging switch and the licence page. The other covers the notification
 * settings, where taps on sensor names, row switches and the All switch are checked against the
 * stored levels from device.level and against the switch states after the list reloads.
 * device.release runs after every test.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.DataLayerRig;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.settings.SettingsDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The top-level SettingsActivity and the notification and licence screens it opens, each started
 * as the screen before it starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsChainTest {
    private final SettingsDevice device = new SettingsDevice();
    /**
     * Installed when the test instance is created, so both apps exist before any screen starts;
     * the returned ids are used with device.level.
     */
    private final long maps = device.installApp("com.example.maps", "Maps",
            new String[]{SettingsDevice.FINE, SettingsDevice.CAMERA});
    private final long chat = device.installApp("com.example.chat", "Chat",
            new String[]{SettingsDevice.MIC});

    @After
    public void tearDown() {
        // Drops the state the device set up, so it does not carry into the next test.
        device.release();
    }

    private static Intent next(Activity activity) {
        // Each call removes one recorded start, so calls must follow the order the screens were
        // started in.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsShowsSizeClearsHistorySwitchesLoggingAndOpensLicences() {
        device.recordEvent(maps);
        SettingsActivity activity = device.start(SettingsActivity.class,
                new Intent(device.app, SettingsActivity.class)).get();
        // The database size is shown in whole KiB, truncated; for example 204800 bytes shows as
        // 200.
        assertEquals(activity.getString(R.string.settings_memory_usage_details,
                        (int) (StorageUtils.getDatabaseSize(device.app) / 1024.0)),
                ((TextView) activity.findViewById(R.id.memory_details)).getText().toString());
        assertEquals("App version 1.0",
                ((TextView) activity.findViewById(R.id.about_app_version)).getText().toString());
        // These views are in the layout but not shown.
        for (int unbound : new int[]{R.id.sensitive_permission, R.id.battery_saving_switch, R.id.help}) {
            assertFalse(activity.findViewById(unbound).isShown());
        }

        // Clearing empties the events, data and track-point tables, sends CLEAR_EVENT_HISTORY to
        // the service and broadcasts dismiss-all.
        activity.findViewById(R.id.clear).performClick();
        ContentResolver resolver = device.app.getContentResolver();
        assertEquals(0, DataLayerRig.count(resolver, DashboardContract.Events.uri, null));
        assertEquals(0, DataLayerRig.count(resolver, DashboardContract.Data.uri, null));
        assertEquals(0, DataLayerRig.count(resolver, DashboardContract.TrackPoints.uri, null));
        assertEquals("com.garrobex.privacydashboard.ClientService.intent.action.CLEAR_EVENT_HISTORY",
                shadowOf(device.app).getNextStartedService().getAction());
        assertTrue(shadowOf(device.app).getBroadcastIntents().stream().anyMatch(i ->
                "com.garrobex.privacydashboard.NotificationManager.ACTION_DISMISS_ALL".equals(i.getAction())));

        // Logging starts on, so one click turns it off; the service is told by a broadcast whose
        // "enabled" extra is false, and the default of true makes a missing extra fail the check.
        activity.findViewById(R.id.event_logging_switch).performClick();
        assertFalse(device.pref("event_logging_enabled"));
        Intent told = shadowOf(device.app).getBroadcastIntents().stream().filter(i ->
                "com.garrobex.privacydashboard.ClientService.intent.action.ENABLED_EVENT_LOGGING"
                        .equals(i.getAction())).findFirst().get();
        assertFalse(told.getBooleanExtra("enabled", true));

        activity.findViewById(R.id.legal).performClick();
        SettingsLicenseActivity licences = device.start(SettingsLicenseActivity.class, next(activity)).get();
        // Only checks that the licence page loaded some URL.
        assertTrue(shadowOf((android.webkit.WebView) licences.findViewById(R.id.webView)).getLastLoadedUrl() != null);
    }

    /**
     * The position of the row whose name reads so.
     */
    private static int rowNamed(ListView rows, String name) {
        // getCount covers every adapter item, not only the laid-out ones; each row is built fresh
        // with a null convertView. A missing name fails the test.
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError(name + " has no row");
    }

    /**
     * Opens the per-app switches of an app from the notifications list, as a tap on its row does.
     */
    private SettingsNotificationsAppDetailsActivity openApp(SettingsNotificationsActivity list, String label) {
        ListView rows = list.getListView();
        int i = rowNamed(rows, label);
        // The clicked view and id come from the adapter, so the row need not be on screen.
        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getItemIdAtPosition(i));
        SettingsNotificationsAppDetailsActivity details = device.start(
                SettingsNotificationsAppDetailsActivity.class, next(list)).get();
        // The per-app list loads asynchronously; its adapter is set only once that load is done.
        assertTrue(SettingsDevice.await(() -> details.getListAdapter() != null));
        return details;
    }

    /**
     * The switch row of a sensor on the per-app screen.
     */
    private static Switch sensorSwitch(SettingsNotificationsAppDetailsActivity details, String sensor) {
        ListView rows = details.getListView();
        // The row view is built fresh from the adapter, so it reflects the current stored state
        // and its switch carries the adapter's listener.
        return rows.getAdapter().getView(rowNamed(rows, sensor), null, rows).findViewById(R.id.item_switch);
    }

    /**
     * A finger's touch, down and up, on the name of a sensor's row on the per-app screen.
     */
    private static void tapName(SettingsNotificationsAppDetailsActivity details, String sensor) {
        ListView rows = details.getListView();
        // On-screen child index is the adapter position minus the first visible position; this
        // needs the row to be laid out.
        View row = rows.getChildAt(rowNamed(rows, sensor) - rows.getFirstVisiblePosition());
        View name = row.findViewById(R.id.name);
        // Coordinates are relative to the list: the row's offset plus the name view's offset
        // within the row, at the centre of the name.
        float x = row.getLeft() + name.getLeft() + name.getWidth() / 2f;
        float y = row.getTop() + name.getTop() + name.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down at the same point, which the list takes as a tap.
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A condition that holds at once makes await idle the main looper once and return.
        SettingsDevice.await(() -> true);
    }

    @Test
    public void notificationsRowListsAppsAndStoresEachSwitch() {
        SettingsActivity settings = device.start(SettingsActivity.class,
                new Intent(device.app, SettingsActivity.class)).get();
        settings.findViewById(R.id.notifications).performClick();
        SettingsNotificationsActivity list = device.start(SettingsNotificationsActivity.class, next(settings)).get();
        // Both installed apps, Maps and Chat, must be listed before a row is opened.
        assertTrue(SettingsDevice.await(() -> list.getListView().getCount() == 2));

        SettingsNotificationsAppDetailsActivity details = openApp(list, "Maps");
        assertEquals(View.VISIBLE, details.findViewById(R.id.all_switch).getVisibility());
        for (int unbound : new int[]{R.id.notificationButton, R.id.app_all_spinner}) {
            assertFalse(details.findViewById(unbound).isShown());
        }
        // The first row's spinner is not shown.
        assertFalse(details.getListView().getChildAt(0).findViewById(R.id.app_details_item_spinner).isShown());
        // Tapping the name toggles the row: Location on Maps goes from 1 to 0, and the second tap
        // brings it back to 1.
        tapName(details, "Location");
        assertEquals(0, device.level(maps, 1));
        assertFalse(sensorSwitch(details, "Location").isChecked());
        tapName(details, "Location");
        assertEquals(1, device.level(maps, 1));
        Switch camera = sensorSwitch(details, "Camera");
        assertTrue(camera.isChecked());
        // The camera row switch stores level 0 for sensor 5 on Maps.
        camera.performClick();
        assertEquals(0, device.level(maps, 5));
        SettingsDevice.await(() -> true);
        assertTrue(((Switch) details.findViewById(R.id.all_switch)).isChecked());

        // Reopening reads the stored levels: camera stays off and location stays on.
        details = openApp(list, "Maps");
        assertFalse(sensorSwitch(details, "Camera").isChecked());
        assertTrue(sensorSwitch(details, "Location").isChecked());

        // The All switch turns every sensor of this app off and follows the row switches after
        // the list reloads; the reset turns all back on.
        Switch all = details.findViewById(R.id.all_switch);
        // The All switch stores 0 for Location on Maps.
        all.performClick();
        assertEquals(0, device.level(maps, 1));
        SettingsDevice.await(() -> true);
        Switch location = sensorSwitch(details, "Location");
        assertFalse(location.isChecked());
        // Turning Location back on checks All again, and turning it off unchecks All.
        location.performClick();
        SettingsDevice.await(() -> true);
        assertTrue(all.isChecked());
        sensorSwitch(details, "Location").performClick();
        SettingsDevice.await(() -> true);
        assertFalse(all.isChecked());
        // Chat's microphone level is untouched by the changes to Maps.
        assertEquals(1, device.level(chat, 4));
        // The reset returns both Maps sensors to level 1.
        list.findViewById(R.id.reset_all).performClick();
        assertEquals(1, device.level(maps, 1));
        assertEquals(1, device.level(maps, 5));
    }
}
