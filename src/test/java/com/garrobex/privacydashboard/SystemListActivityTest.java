package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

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

/**
 * M5: the system list, opened in a fresh process as the weekly-scan notification opens it: the
 * problematic, good and not-supported grids, and a cell opening its item's detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemListActivityTest {
    private final SafeguardDevice device = new SafeguardDevice().developerOptionsOnWithoutLock();

    @After
    public void tearDown() {
        device.release();
    }

    private static GridView grid(SystemListActivity activity, int fragmentId) {
        return activity.getFragmentManager().findFragmentById(fragmentId).getView().findViewById(R.id.gridView);
    }

    private static String openedBy(SystemListActivity activity, GridView grid, SafeguardItem item) {
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == item) {
                grid.performItemClick(null, i, i);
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
        assertEquals(View.GONE, activity.getFragmentManager()
                .findFragmentById(R.id.notSupportedSafeguardList).getView().getVisibility());

        assertEquals(DevOptionsSafeguardActivity.class.getName(),
                openedBy(activity, problematic, DevOptionsSafeguard.getInstance(device.app)));
        assertEquals(ThreatDetectionSafeguardActivity.class.getName(),
                openedBy(activity, good, SafeguardRegistry.getInstance(device.app)));
    }
}
