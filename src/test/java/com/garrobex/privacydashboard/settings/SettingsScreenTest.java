/*
 * Tests the main settings screen: where each row leads, clearing the history, the battery-saving
 * switch with its location permission round trip, and the licence screen. Each test starts
 * SettingsActivity on a fresh SettingsDevice, acts on views, and checks started intents,
 * broadcasts, preferences and provider row counts. Started intents are taken from the shadow in
 * the order the clicks produced them. The battery test feeds hand-built permission results back to
 * the activity and resumes it to trigger its permission check.
 */
package com.garrobex.privacydashboard.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;
import android.widget.TextView;

import com.garrobex.privacydashboard.ClientService;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.DataLayerRig;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.permissions.PermissionsRequest;
import com.garrobex.privacydashboard.permissions.PermissionsRequestingActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings rows, clearing the history, the battery-saving switch with the location
 * permission and the licences screen, each started as the menu and the rows start them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Its constructor prepares the service and permissions before any screen starts.
     */
    private final SettingsDevice device = new SettingsDevice();

    @After
    public void tearDown() {
        device.release();
    }

    private SettingsActivity open() {
        return device.start(SettingsActivity.class, new Intent(device.app, SettingsActivity.class)).get();
    }

    private static String next(Activity activity) {
        // Each call consumes one started intent, so the calls must follow the clicks in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void rowsOpenTheirScreensAndLoggingSwitchTellsTheService() {
        SettingsActivity activity = open();
        // The memory row shows the history size as a whole number of KB.
        assertTrue(((TextView) activity.findViewById(R.id.memory_details)).getText().toString()
                .matches("History data uses [0-9]+ KB"));
        assertEquals("Framework version 1.0",
                ((TextView) activity.findViewById(R.id.about_framework_version)).getText().toString());

        activity.findViewById(R.id.notifications).performClick();
        assertEquals(NotificationSettingsActivity.class.getName(), next(activity));
        activity.findViewById(R.id.sensitive_permission).performClick();
        assertEquals(SensitivePermissionActivity.class.getName(), next(activity));
        activity.findViewById(R.id.legal).performClick();
        assertEquals(LicenseActivity.class.getName(), next(activity));
        activity.findViewById(R.id.help).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help opens the help URL with ACTION_VIEW.
        assertEquals(Uri.parse(activity.getString(R.string.helpUrl)), help.getData());

        activity.findViewById(R.id.event_logging_switch).performClick();
        // One click leaves the preference false.
        assertFalse(device.pref("event_logging_enabled"));
        // The switch also broadcasts ENABLED_EVENT_LOGGING with enabled set to false, limited to
        // this app's package.
        Intent told = shadowOf(device.app).getBroadcastIntents().stream().filter(i ->
                "com.garrobex.privacydashboard.ClientService.intent.action.ENABLED_EVENT_LOGGING"
                        .equals(i.getAction())).findFirst().get();
        assertFalse(told.getBooleanExtra("enabled", true));
        assertEquals(device.app.getPackageName(), told.getPackage());

        // The home item finishes the screen.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    private int count(Uri uri) {
        // Counts every row under the URI, since no selection is given.
        return DataLayerRig.count(device.app.getContentResolver(), uri, null);
    }

    @Test
    public void clearHistoryDeletesEventsAfterConfirmOnly() {
        // One app with an event, its data, a track point and an alert, so every table the clear
        // touches has a row.
        long pkg = device.installApp("com.example.maps", "Maps", new String[]{SettingsDevice.FINE});
        device.recordEvent(pkg);
        StorageUtils.insertAlert(device.app, 1, pkg, "com.example.maps", 1, 30, 1000L);
        SettingsActivity activity = open();

        activity.findViewById(R.id.clear).performClick();
        SettingsDevice.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling leaves the event in place.
        assertEquals(1, count(DashboardContract.Events.uri));

        // The reset makes the wait below see the second dialog, not the first one.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.clear).performClick();
        SettingsDevice.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion finishes later, so the test waits until the events are gone and the
        // progress dialog fragment has been removed.
        assertTrue(SettingsDevice.await(() -> count(DashboardContract.Events.uri) == 0
                && activity.getFragmentManager().findFragmentByTag(
                        SettingsActivity.ClearProgressDialog.class.getName()) == null));
        assertEquals(0, count(DashboardContract.Data.uri));
        assertEquals(0, count(DashboardContract.TrackPoints.uri));
        assertEquals(0, count(DashboardContract.Alerts.uri));
        // Packages survive the clear.
        assertEquals(1, count(DashboardContract.Packages.uri));
        // Clearing also starts ClientService with the clear action and broadcasts dismiss-all.
        Intent service = shadowOf(device.app).getNextStartedService();
        assertEquals(ClientService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.garrobex.privacydashboard.ClientService.intent.action.CLEAR_EVENT_HISTORY",
                service.getAction());
        assertTrue(shadowOf(device.app).getBroadcastIntents().stream().anyMatch(i ->
                "com.garrobex.privacydashboard.NotificationManager.ACTION_DISMISS_ALL".equals(i.getAction())));
    }

    @Test
    public void batterySavingOffAsksForLocationAndComesBackOnWhenDenied() {
        ActivityController<SettingsActivity> controller =
                device.start(SettingsActivity.class, new Intent(device.app, SettingsActivity.class));
        SettingsActivity activity = controller.get();
        Switch saving = activity.findViewById(R.id.battery_saving_switch);
        // Turning battery saving off clears the preference and asks for location access.
        saving.performClick();
        assertFalse(device.pref("location_battery_saving_enabled"));
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionsRequestingActivity.class.getName(), asked.intent.getComponent().getClassName());
        PermissionsRequest request = asked.intent.getParcelableExtra("permissions_request_payload");
        // The two permission names are compared as a set, so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList(SettingsDevice.FINE, SettingsDevice.COARSE)), new HashSet<>(
                Arrays.asList(request.permissions[0].permissionName, request.permissions[1].permissionName)));

        // Granted: the switch stays off, and resuming asks nothing more.
        shadowOf(device.app).grantPermissions(SettingsDevice.FINE, SettingsDevice.COARSE);
        // The grant comes before the result, and the denied list is empty.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result(new ArrayList<>()));
        // Resuming checks the permissions again. Both are granted, so nothing more is asked.
        controller.pause().resume();
        assertFalse(saving.isChecked());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Denied: the switch and the preference go back on, with a message.
        shadowOf(device.app).denyPermissions(SettingsDevice.COARSE);
        // With COARSE now denied, resuming starts a new request.
        controller.pause().resume();
        asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(asked);
        // This result lists COARSE as denied.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                result(new ArrayList<>(Arrays.asList(SettingsDevice.COARSE))));
        assertTrue(saving.isChecked());
        assertTrue(device.pref("location_battery_saving_enabled"));
        // The message shows as a toast with permission_snackbar_text.
        assertEquals(activity.getString(R.string.permission_snackbar_text), ShadowToast.getTextOfLatestToast());
    }

    private static Intent result(ArrayList<String> denied) {
        // Only the denied list varies; the granted and blocked lists are always empty.
        return new Intent().putStringArrayListExtra("permissions_result_granted", new ArrayList<>())
                .putStringArrayListExtra("permissions_result_denied", denied)
                .putStringArrayListExtra("permissions_result_blocked", new ArrayList<>());
    }

    @Test
    public void legalRowShowsTheLicenceText() throws Exception {
        SettingsActivity settings = open();
        settings.findViewById(R.id.legal).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // Starts the licence activity from the intent that the legal row sent.
        LicenseActivity activity = device.start(LicenseActivity.class, intent).get();
        String text;
        // The \A delimiter matches only the start of input, so next() returns the whole file.
        try (Scanner scanner = new Scanner(device.app.getAssets().open("OpenSourceLicenses.txt")).useDelimiter("\\A")) {
            text = scanner.next();
        }
        // Both sides are trimmed so that surrounding whitespace does not matter.
        assertEquals(text.trim(), ((TextView) activity.findViewById(R.id.license_textview)).getText().toString().trim());
        assertNotNull(activity.getActionBar());
    }
}
