/*
 * Drives the alerts screen over alerts written straight through the provider, reads its rows back
 * as text and follows the intents and dialogs that its taps produce. Each row carries the app's
 * label, the alert text and the formatted alert time, so the expected rows are built with the same
 * date formatter. One test instead produces its alert by running the daily cleanup task over
 * events stored 70 days back. It then checks that the unused-permission safeguard turns from GREEN
 * to YELLOW.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;

import com.garrobex.privacydashboard.content.CleanupTask;
import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.DataLayerRig;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;
import com.garrobex.privacydashboard.safeguard.UnusedPermissionSafeguard;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The alerts list shows the stored alerts, newest first or of one type; a tap on an alert
 * opens the usage tracker or offers the actions of its type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlertsListTest {
    private final AppsDevice device = new AppsDevice();
    /**
     * Package id of Maps, set by alerts() and read back by the trust check in the last test.
     */
    private long maps;

    /**
     * Maps: an unused camera permission (an hour ago), a location access (2 h ago) and a
     * sensitive camera access (3 h ago); a stored app no longer installed has an alert from 4 h
     * ago.
     */
    private void alerts() {
        maps = device.install("com.example.maps", "Maps", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.CAMERA");
        device.alert(2, maps, "com.example.maps", 5, 70, device.now - AppsDevice.HOUR);
        device.alert(1, maps, "com.example.maps", 1, 0, device.now - 2 * AppsDevice.HOUR);
        device.alert(3, maps, "com.example.maps", 5, 0, device.now - 3 * AppsDevice.HOUR);
        // A package row with uid 10999 that is never installed in the package manager, so its row
        // shows the package name where a label would be. The uid stays clear of the ones from
        // 10100 upward that install() hands out.
        long gone = StorageUtils.addPackage(device.app, 10999, "com.example.gone");
        device.alert(1, gone, "com.example.gone", 2, 0, device.now - 4 * AppsDevice.HOUR);
    }

    private String row(String app, String text, long hoursAgo) {
        // Uses the same formatter the screen uses, applied to an alert time hoursAgo hours before
        // the device's fixed now, so the expected text matches the shown one exactly.
        return app + " " + text + " " + DtekUtils.formatDateTime(device.app, device.now - hoursAgo * AppsDevice.HOUR);
    }

    /**
     * Taps a row, picks an action of its dialog and confirms it.
     */
    private static void act(ListView list, int row, int action) {
        // The list is not scrolled, so the child index equals the row position.
        list.getChildAt(row).performClick();
        // The dialog appears only after the main looper has run the click's work, so the looper
        // settles before the dialog is fetched.
        AppsDevice.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Chooses the action by its index in the dialog's choice list, then confirms with the
        // positive button.
        dialog.getListView().setItemChecked(action, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppsDevice.settle();
    }

    @Test
    public void unusedPermissionAlertsOfferTheAppsDetails() {
        alerts();
        // As the unused-permissions safeguard and its notification open it.
        AlertsListActivity activity = device.start(AlertsListActivity.class,
                new Intent(device.app, AlertsListActivity.class).putExtra("sensor_type", 2));

        // A sensor_type of 2 narrows the list to type-2 alerts, which leaves only the
        // unused-camera alert.
        ListView list = activity.getListView();
        assertEquals(Arrays.asList(row("Maps", "Camera permission not used for 70 days", 1)),
                SensorDetailsTest.rows(list));
        // Action 1 of an unused-permission alert's dialog opens that package's details in a new
        // task.
        act(list, 0, 1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageStatsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("com.example.maps", details.getStringExtra("package"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, details.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void dailyCleanupAlertsGrantedPermissionsUnusedForSixtyDays() throws Exception {
        // install() grants every requested permission, so both apps start with their one
        // permission granted.
        long maps = device.install("com.example.maps", "Maps", "android.permission.CAMERA");
        long chat = device.install("com.example.chat", "Chat", "android.permission.RECORD_AUDIO");
        // Chat's microphone was revoked since.
        shadowOf(device.app.getPackageManager()).getInternalMutablePackageInfo("com.example.chat")
                .requestedPermissionsFlags[0] = 0;
        // Both installed 70 days ago and last used then.
        ContentValues installed = new ContentValues();
        // The install timestamp moves 70 days back for every row (null selection). With the last
        // use also 70 days back, both apps are past the sixty days in the test's name.
        installed.put("notfSettings_install_timestamp", device.now - 70 * AppsDevice.DAY);
        device.app.getContentResolver().update(DashboardContract.NotfSettings.uri, installed, null, null);
        device.event(maps, 5, device.now - 70 * AppsDevice.DAY, 1000, false);
        device.event(chat, 4, device.now - 70 * AppsDevice.DAY, 1000, false);
        SafeguardItem unused = UnusedPermissionSafeguard.getInstance(device.app);
        unused.updateState(device.app);
        // No cleanup has run yet, so no unused-permission alert exists and the safeguard is GREEN.
        assertEquals(SafeguardItem.SafeguardState.GREEN, unused.getState());

        // The daily upkeep, as ClientService runs it on the charger.
        int runs = DataLayerRig.finishedCleanups();
        // The cleanup count is taken just before the run, so awaiting runs + 1 waits for this run
        // however many earlier runs had finished.
        new CleanupTask().execute(device.app);
        DataLayerRig.awaitCleanups(runs + 1);
        unused.updateState(device.app);
        assertEquals(SafeguardItem.SafeguardState.YELLOW, unused.getState());
        AlertsListActivity activity = device.start(AlertsListActivity.class,
                new Intent(device.app, AlertsListActivity.class).putExtra("sensor_type", 2));
        // Only Maps is listed, because Chat's permission is no longer granted. Each row is cut
        // after " days" (indexOf + 5, the length of " days"), which drops the time set by the
        // cleanup run.
        assertEquals(Arrays.asList("Maps Camera permission not used for 70 days"),
                SensorDetailsTest.rows(activity.getListView()).stream()
                        .map(row -> row.substring(0, row.indexOf(" days") + 5)).collect(Collectors.toList()));
    }

    @Test
    public void everyAlertNewestFirstAndEachTypeActs() {
        alerts();
        // As the main screen's alerts button opens it.
        AlertsListActivity activity = device.start(AlertsListActivity.class,
                new Intent(device.app, AlertsListActivity.class));

        // With no sensor_type extra, every alert type is shown, newest first, and the uninstalled
        // app is listed by its package name.
        ListView list = activity.getListView();
        assertEquals(Arrays.asList(row("Maps", "Camera permission not used for 70 days", 1),
                row("Maps", "Accessed Location", 2), row("Maps", "Sensitive access of Camera", 3),
                row("com.example.gone", "Accessed Contacts", 4)), SensorDetailsTest.rows(list));

        // A type-1 access alert opens the usage tracker directly, with no dialog, passing the
        // package and the alert's sensor (1).
        list.getChildAt(1).performClick();
        Intent usage = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsageTrackerActivity.class.getName(), usage.getComponent().getClassName());
        assertEquals("com.example.maps 1", usage.getStringExtra("package") + " " + usage.getIntExtra("sensor_type", -1));

        // Row 2 is the sensitive camera access (type 3). Its action 2 opens the usage tracker for
        // sensor 5.
        act(list, 2, 2);
        usage = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.maps 5", usage.getStringExtra("package") + " " + usage.getIntExtra("sensor_type", -1));
        // Action 0 of the same dialog marks Maps as trusted, which reads back as 1.
        act(list, 2, 0);
        assertEquals(1, StorageUtils.getPackageTrusted(device.app, maps));
    }
}
