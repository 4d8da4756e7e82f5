/*
 * Exercises the notification settings screen and the custom notifications screen on a
 * SettingsDevice with Maps and Chat installed before each test. Changing a level spinner opens a
 * confirmation dialog, and choose answers it. After that, the stored default and every stored row
 * either take the new level or stay unchanged. Another test stops the first screen, sets all
 * levels on the custom screen, and checks the level shown once the first screen comes back. The
 * last test walks the apps and sensors tabs, finding each list by fragment type, and checks which
 * detail screen each click starts and with which extras.
 */
package com.garrobex.privacydashboard.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.widgets.NotificationSpinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The notification settings screen with its default level and the apply dialog, and the custom
 * screen's apps and sensors tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    /**
     * Must come first, because the maps and chat initializers call installApp on it.
     */
    private final SettingsDevice device = new SettingsDevice();

    @After
    public void tearDown() {
        device.release();
    }
    private final long maps = device.installApp("com.example.maps", "Maps",
            new String[]{SettingsDevice.FINE, SettingsDevice.CAMERA});
    private final long chat = device.installApp("com.example.chat", "Chat",
            new String[]{SettingsDevice.MIC, SettingsDevice.FINE});

    /**
     * Picks a level on the spinner as a user does and answers the dialog that follows.
     */
    private static void choose(NotificationSpinner spinner, int level, int button) {
        // Clears earlier dialogs so the wait below sees only the dialog that this selection opens.
        ShadowAlertDialog.reset();
        spinner.setSelection(level);
        // The dialog shows only after the spinner's listener runs on a later layout pass, so the
        // main looper is idled until the dialog appears.
        assertTrue(SettingsDevice.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The condition is already true, so this is a single idle pass that lets the button's
        // writes and their callbacks run.
        SettingsDevice.await(() -> true);
    }

    /**
     * Maps has rows for sensors 1 and 5 and Chat has rows for 1 and 4, so these four rows are
     * every stored row.
     */
    private void assertAllRows(int level) {
        assertEquals(level, device.level(maps, 1));
        assertEquals(level, device.level(maps, 5));
        assertEquals(level, device.level(chat, 1));
        assertEquals(level, device.level(chat, 4));
    }

    @Test
    public void switchesLinksAndDefaultLevelForEveryRow() {
        NotificationSettingsActivity activity = device.start(NotificationSettingsActivity.class,
                new Intent(device.app, NotificationSettingsActivity.class)).get();
        // One click each toggles the three switches.
        activity.findViewById(R.id.priority_only_notification_switch).performClick();
        activity.findViewById(R.id.sensitive_permission_notification_switch).performClick();
        activity.findViewById(R.id.excellent_weekly_report_notification_switch).performClick();
        // After the clicks, priority and weekly read true and sensitive reads false. pref also
        // returns false for a missing key.
        assertTrue(device.pref("priority_notification_only_enabled"));
        assertEquals(false, device.pref("sensitive_notification_enabled"));
        assertTrue(device.pref("excellent_weekly_report_notification_enabled"));
        assertEquals(View.GONE, activity.findViewById(R.id.notification_mute_layout).getVisibility());
        activity.findViewById(R.id.notification_channel_settings).performClick();
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, channel.getAction());
        // The channel row opens the platform's notification settings for this app's own package.
        assertEquals(device.app.getPackageName(), channel.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        activity.findViewById(R.id.custom_notification).performClick();
        assertEquals(CustomNotificationsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        NotificationSpinner spinner = activity.findViewById(R.id.default_notification_spinner);
        // The default starts at 1, like every stored row.
        assertEquals(1, spinner.getSelectedItemPosition());
        // A positive answer stores 2 as the default and writes it into every row.
        choose(spinner, 2, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, DtekUtils.getNotificationsSetting(device.app));
        assertAllRows(2);
    }

    @Test
    public void cancelledLevelChangesNothingAndScreensFollowTheStoredLevel() {
        ActivityController<NotificationSettingsActivity> first = device.start(NotificationSettingsActivity.class,
                new Intent(device.app, NotificationSettingsActivity.class));
        NotificationSpinner spinner = first.get().findViewById(R.id.default_notification_spinner);
        // A negative answer puts the spinner back to 1, and neither the default nor any row
        // changes.
        choose(spinner, 3, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals(1, DtekUtils.getNotificationsSetting(device.app));
        assertAllRows(1);

        // Changed on the custom screen, the level shows on the first screen on its return.
        first.pause().stop();
        CustomNotificationsActivity custom = device.start(CustomNotificationsActivity.class,
                new Intent(device.app, CustomNotificationsActivity.class)).get();
        // The custom screen's set-all spinner asks through the same kind of dialog, and confirming
        // 0 writes it into every row.
        choose((NotificationSpinner) custom.findViewById(R.id.notification_set_all), 0, AlertDialog.BUTTON_POSITIVE);
        assertAllRows(0);
        // The spinner checked after the restart is the same view held from before the stop, so the
        // screen must reread the stored level when it returns.
        first.restart().resume();
        SettingsDevice.await(() -> true);
        assertEquals(0, spinner.getSelectedItemPosition());
    }

    private static ListView list(FragmentActivity activity, Class<? extends ListFragment> type) {
        // Takes the first attached fragment of the given type. If there is none, the test fails
        // with the type's name.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return ((ListFragment) fragment).getListView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static String label(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void appsAndSensorsTabsOpenTheirLevels() {
        CustomNotificationsActivity activity = device.start(CustomNotificationsActivity.class,
                new Intent(device.app, CustomNotificationsActivity.class)).get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(activity.getString(R.string.main_activity_apps_tab), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.main_activity_sensor_tab), tabs.getTabAt(1).getText().toString());

        ListView apps = list(activity, NotificationsPackagesFragment.class);
        // The apps are listed by label, Chat before Maps.
        assertTrue(SettingsDevice.await(() -> apps.getChildCount() == 2));
        assertEquals("Chat", label(apps, 0));
        assertEquals("Maps", label(apps, 1));
        // The Maps row shows one child for each of its two requested sensors.
        assertEquals(2, ((android.view.ViewGroup) apps.getChildAt(1).findViewById(R.id.sensors_container)).getChildCount());
        // A row click opens the app details with the app's id and package name as extras.
        shadowOf(apps).performItemClick(1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationsAppDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(maps, details.getLongExtra("NotificationsAppDetailsActivity.extra.PACKAGE_ID", -1));
        assertEquals("com.example.maps", details.getStringExtra("NotificationsAppDetailsActivity.extra.PACKAGE_NAME"));
        // The notification icon in Chat's row opens the same screen with Chat's id.
        apps.getChildAt(0).findViewById(R.id.item_has_notification).performClick();
        assertEquals(chat, shadowOf(activity).getNextStartedActivity()
                .getLongExtra("NotificationsAppDetailsActivity.extra.PACKAGE_ID", -1));

        tabs.getTabAt(1).select();
        // Selecting the tab attaches the sensors fragment. One idle pass lets that happen before
        // the list is looked up.
        SettingsDevice.await(() -> true);
        ListView sensors = list(activity, NotificationsSensorsFragment.class);
        // The adapter holds eight rows, and more than four must be laid out so that position 4
        // exists for the label and the click.
        assertTrue(SettingsDevice.await(() -> sensors.getAdapter().getCount() == 8 && sensors.getChildCount() > 4));
        assertEquals("App install", label(sensors, 0));
        assertEquals("Location", label(sensors, 4));
        // Row 4 is Location and opens the sensor details with sensor type 1.
        shadowOf(sensors).performItemClick(4);
        Intent sensor = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationsSensorDetailsActivity.class.getName(), sensor.getComponent().getClassName());
        assertEquals(1, sensor.getIntExtra("NotificationsSensorDetailsActivity.extra.SENSOR_TYPE", -1));
    }
}
