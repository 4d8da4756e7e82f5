/*
 * Opens SystemListActivity on a device with developer options on and no screen lock, and reads its
 * three fragment grids. grid() finds a fragment's grid by the fragment's id. openedBy() clicks the
 * cell whose adapter item is the very object given and reports which activity that click started.
 * The second test makes the device healthy before the screen starts, then changes a setting
 * between pause and resume to show that the lists are rebuilt on resume.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.garrobex.privacydashboard.safeguard.DevOptionsSafeguard;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;
import com.garrobex.privacydashboard.safeguard.SafeguardRegistry;
import com.garrobex.privacydashboard.safeguard.ui.DevOptionsSafeguardActivity;
import com.garrobex.privacydashboard.safeguard.ui.ThreatDetectionSafeguardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The system list, opened in a fresh process as the weekly-scan notification opens it: the
 * problematic, good and not-supported grids, and a cell opening its item's detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemListActivityTest {
    /**
     * Each test gets its own device; release() in tearDown undoes its setup.
     */
    private final SafeguardDevice device = new SafeguardDevice().developerOptionsOnWithoutLock();

    @After
    public void tearDown() {
        device.release();
    }

    private static GridView grid(SystemListActivity activity, int fragmentId) {
        // Every list fragment's layout holds its grid under the id gridView; an id with no
        // fragment in the layout throws a NullPointerException.
        return activity.getFragmentManager().findFragmentById(fragmentId).getView().findViewById(R.id.gridView);
    }

    private static String openedBy(SystemListActivity activity, GridView grid, SafeguardItem item) {
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compared by identity, which works because the items come from getInstance and the
            // grid holds those same objects.
            if (adapter.getItem(i) == item) {
                // The position doubles as the row id. With no matching cell the method returns
                // null, which fails the assertion that uses it.
                grid.performItemClick(null, i, i);
                // Throws a NullPointerException if the click started no activity.
                return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
            }
        }
        return null;
    }

    @Test
    public void gridsShowEveryItemByStateAndACellOpensItsDetail() {
        SystemListActivity activity = Robolectric.buildActivity(SystemListActivity.class).setup().get();

        GridView problematic = grid(activity, R.id.problematicSafeguardList);
        GridView good = grid(activity, R.id.goodSafeguardList);
        assertNotNull(problematic.getAdapter());
        // Screen lock, encryption, anti-theft, developer options and the old security patch.
        assertEquals(5, problematic.getAdapter().getCount());
        // Unknown sources, unused permissions, the three platform items and threat detection.
        assertEquals(6, good.getAdapter().getCount());
        // All 11 items, 5 problematic and 6 good, are placed, so nothing is left to show in the
        // not-supported list and it is hidden.
        assertEquals(View.GONE, activity.getFragmentManager()
                .findFragmentById(R.id.notSupportedSafeguardList).getView().getVisibility());

        assertEquals(DevOptionsSafeguardActivity.class.getName(),
                openedBy(activity, problematic, DevOptionsSafeguard.getInstance(device.app)));
        assertEquals(ThreatDetectionSafeguardActivity.class.getName(),
                openedBy(activity, good, SafeguardRegistry.getInstance(device.app)));
    }

    @Test
    public void aGridEmptyWhenTheListComesBackShowsWhatItsCheckFinds() {
        // A device with nothing to fix: developer options off, a strong lock asked for at start-up,
        // a Google account and this month's security patch.
        Settings.Global.putInt(device.app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        Settings.Global.putInt(device.app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        Settings.Global.putInt(device.app.getContentResolver(), "require_password_to_decrypt", 1);
        device.setSecure(true);
        shadowOf(device.app).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                "android.permission.REQUEST_PASSWORD_COMPLEXITY");
        // Reading password complexity requires REQUEST_PASSWORD_COMPLEXITY, so that permission is
        // granted first.
        shadowOf(device.app.getSystemService(DevicePolicyManager.class))
                .setPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        shadowOf(AccountManager.get(device.app)).addAccount(new Account("user@example.com", "com.google"));
        // Today's date in yyyy-MM-dd, so the patch level can never count as old.
        ShadowBuild.setVersionSecurityPatch(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        ActivityController<SystemListActivity> controller = Robolectric.buildActivity(SystemListActivity.class).setup();
        View problematic = controller.get().getFragmentManager().findFragmentById(R.id.problematicSafeguardList).getView();
        // With none of the five problems present, the problematic list is hidden from the start.
        assertEquals(View.GONE, problematic.getVisibility());

        // Developer options turned on while the user is away; the check on return finds them.
        controller.pause();
        // Changed while paused, so only a check run on resume can notice it.
        Settings.Global.putInt(device.app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        controller.resume();
        assertEquals(View.VISIBLE, problematic.getVisibility());
        // Developer options is now the only problem, so it sits at position 0.
        assertEquals(DevOptionsSafeguard.getInstance(device.app),
                grid(controller.get(), R.id.problematicSafeguardList).getItemAtPosition(0));
    }
}
