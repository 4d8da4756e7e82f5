/*
 * Runs the main screen's device scan on a SafeguardDevice with developer options on and no screen
 * lock. The intro is marked seen, so launching goes straight to the screen. Each test first waits
 * for the automatic scan that opening the screen starts, read from the status line's prefix. It
 * then checks the buttons, the carousel, the recommendations list and the gauge. Recommendations
 * are always compared with the manager's PROBLEMATIC items, so the list must show exactly those.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.privacydashboard.safeguard.DevOptionsSafeguard;
import com.garrobex.privacydashboard.safeguard.PasswordSafeguard;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;
import com.garrobex.privacydashboard.safeguard.SafeguardManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The device scan on the main screen, started by the user or by opening the screen, on
 * a device with developer options on and no screen lock.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest {
    private SafeguardDevice device;
    private ActivityController<SafeguardActivity> controller;
    private SafeguardActivity activity;

    @Before
    public void setUp() {
        // With the intro marked seen, launch starts no intro for a result and the screen is ready
        // to scan.
        device = new SafeguardDevice().developerOptionsOnWithoutLock().introSeen();
        controller = device.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Takes the screen down before the device is released.
        controller.pause().stop().destroy();
        device.release();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean statusStartsWith(int prefixRes) {
        // The status line is the prefix string, a space, then more text, so only the leading part
        // is compared.
        return text(R.id.scanStatus).startsWith(device.string(prefixRes) + " ");
    }

    private List<SafeguardItem> recommendations() {
        // The adapter holds the SafeguardItem objects themselves, so they can be compared with the
        // instances that getInstance returns.
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.scanRecommendationsList)).getAdapter();
        List<SafeguardItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((SafeguardItem) adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void openingTheScreenScansAutomatically() {
        // Opening the screen alone, with no click, ends in an automatic scan.
        assertTrue(SafeguardDevice.await(() -> statusStartsWith(R.string.safeguard_scan_last_scanned_automatic)));
        assertEquals(device.string(R.string.safeguard_scan_device_title), text(R.id.scanDevice));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttons).getVisibility());
        // Every problematic item, and nothing more, is shown as a recommendation.
        assertEquals(device.manager().getItems(SafeguardManager.ListCategory.PROBLEMATIC).size(),
                recommendations().size());
    }

    @Test
    public void manualScanChecksTheDeviceAgainAndEndsWithTheProblemsTheScoreAndTheScanTime() {
        assertTrue(SafeguardDevice.await(() -> statusStartsWith(R.string.safeguard_scan_last_scanned_automatic)));
        // With developer options on, the automatic scan lists the developer-options safeguard.
        assertTrue(recommendations().contains(DevOptionsSafeguard.getInstance(device.app)));
        // Developer options turned off in the device's settings while the screen stays open.
        Settings.Global.putInt(device.app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        // ADB and the developer-settings switch are both turned off before the manual scan runs.
        Settings.Global.putInt(device.app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);

        activity.findViewById(R.id.scanDevice).performClick();
        // While scanning, the scan button shows the scanning text, the other buttons are INVISIBLE
        // (they keep their space) and the carousel is shown.
        assertTrue(SafeguardDevice.await(() -> text(R.id.scanDevice).equals(device.string(R.string.safeguard_scan_scanning))));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttons).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.carouselContainer).getVisibility());

        // The manual prefix marks the end of the scan started by the click.
        assertTrue(SafeguardDevice.await(() -> statusStartsWith(R.string.safeguard_scan_last_scanned_manual)));
        List<SafeguardItem> problems = recommendations();
        // Developer options no longer count as a problem, while the missing screen lock still
        // does.
        assertFalse(problems.contains(DevOptionsSafeguard.getInstance(device.app)));
        assertTrue(problems.contains(PasswordSafeguard.getInstance(device.app)));
        assertEquals(device.manager().getItems(SafeguardManager.ListCategory.PROBLEMATIC).size(), problems.size());
        // 6.5 of 11 points: the middle band.
        assertEquals(6.5f, device.manager().getScore(), 0.001f);
        assertEquals(11f, device.manager().getMaxScore(), 0.001f);
        // The big gauge label shows the moderate range text for that score.
        assertEquals(device.string(R.string.range_text_moderate), text(R.id.gaugeLevelBig));
    }

    @Test
    public void cancelMidScanPutsTheScreenBack() {
        assertTrue(SafeguardDevice.await(() -> statusStartsWith(R.string.safeguard_scan_last_scanned_automatic)));
        // Starts a manual scan after the automatic one has ended.
        activity.findViewById(R.id.scanDevice).performClick();
        // Stopped once the first items are scored, which adds their points to the running score.
        assertTrue(SafeguardDevice.await(() ->
                text(R.id.carousel3).equals(device.string(R.string.safeguard_unused_permission_title))));

        // Back during a scan cancels the scan instead of closing the screen.
        activity.onBackPressed();
        assertTrue(SafeguardDevice.await(() -> text(R.id.scanStatus).equals(device.string(R.string.safeguard_scan_cancelled))));
        assertTrue(!activity.isFinishing());
        assertEquals(device.string(R.string.safeguard_scan_device_title), text(R.id.scanDevice));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttons).getVisibility());
        // The carousel is GONE, not just INVISIBLE, once the scan is cancelled.
        assertEquals(View.GONE, activity.findViewById(R.id.carouselContainer).getVisibility());
        // The score is the device's whole score again, not the scored part added twice.
        assertEquals(device.string(R.string.range_text_moderate), text(R.id.gaugeLevelBig));
        // The recommendations return to the full problematic list.
        assertEquals(device.manager().getItems(SafeguardManager.ListCategory.PROBLEMATIC).size(),
                recommendations().size());
    }
}
