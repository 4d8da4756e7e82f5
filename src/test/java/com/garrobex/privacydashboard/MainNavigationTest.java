/*
 * Checks that the main SafeguardActivity's three buttons and its settings menu item each start the
 * expected screen. SafeguardDevice is built with the intro marked as seen, so launching opens the
 * main screen directly. It launches the activity and is released after each test. The test waits
 * until the scan title text appears as a sign the screen is ready, then clicks each control and
 * reads the intent it started.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.garrobex.privacydashboard.safeguard.ui.AdvancedSafeguardActivity;
import com.garrobex.privacydashboard.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * From the main screen to the system list, the apps and sensors screen, the alerts and the
 * settings, through the buttons and the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainNavigationTest {
    private final SafeguardDevice device = new SafeguardDevice().introSeen();

    @After
    public void tearDown() {
        device.release();
    }

    /**
     * Returns the class name of the intent the click started, or null if it started none; a dead
     * button then fails the equality with a readable value.
     */
    private static String startedBy(SafeguardActivity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void buttonsAndMenuOpenTheirScreens() {
        ActivityController<SafeguardActivity> controller = device.launch();
        SafeguardActivity activity = controller.get();
        // await polls until the condition holds; assertTrue fails the test if it never does.
        assertTrue(SafeguardDevice.await(() -> ((TextView) activity.findViewById(R.id.scanDevice)).getText()
                .toString().equals(device.string(R.string.safeguard_scan_device_title))));

        assertEquals(SystemListActivity.class.getName(), startedBy(activity, R.id.systemButton));
        assertEquals(AdvancedSafeguardActivity.class.getName(), startedBy(activity, R.id.appsButton));
        assertEquals(AlertsListActivity.class.getName(), startedBy(activity, R.id.alertsButton));

        // clickMenuItem returns false when the item is not in the options menu.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Takes the activity through pause, stop and destroy before tearDown releases the device.
        controller.pause().stop().destroy();
    }
}
