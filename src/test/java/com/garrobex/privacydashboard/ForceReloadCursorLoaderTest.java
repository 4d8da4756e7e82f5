/*
 * Checks that a package-stats loader delivers again when an event row is stored after its first
 * load. DataLayerRig seeds an installed app and one sensor-5 event, and the loader's listener
 * records each delivery's count for sensor 5. The test waits for the first delivery, inserts a
 * second event and waits for a second one. Loads finish off the main thread and deliveries arrive
 * through the main looper, so awaitDeliveries polls instead of idling once.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.garrobex.privacydashboard.content.DataLayerRig;
import com.garrobex.privacydashboard.content.StorageUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A screen's loader over a view loads again when a table behind the view changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ForceReloadCursorLoaderTest {

    @Test
    public void appStatsReloadWhenAnEventIsStored() throws Exception {
        Application app = DataLayerRig.device();
        DataLayerRig.installApp(app, "com.example.alpha", 10101, "android.permission.CAMERA");
        long alpha = StorageUtils.addPackage(app, 10101, "com.example.alpha");
        DataLayerRig.insertEvent(app.getContentResolver(), alpha, 5, System.currentTimeMillis() - 1000);

        final List<Integer> cameraCounts = new ArrayList<>();
        PackageStatsActivity.PackageStatsLoader loader =
                new PackageStatsActivity.PackageStatsLoader(app, "com.example.alpha", 0);
        // Counts are added in delivery order, so index 0 is the first load and index 1 is the
        // reload.
        loader.registerListener(0, (l, cursor) -> cameraCounts.add(cameraCount(cursor)));
        loader.startLoading();
        awaitDeliveries(cameraCounts, 1);

        // A second event for the same sensor, so the reloaded count should go from 1 to 2.
        DataLayerRig.insertEvent(app.getContentResolver(), alpha, 5, System.currentTimeMillis());
        awaitDeliveries(cameraCounts, 2);

        assertEquals(2, cameraCounts.size());
        assertEquals(1, (int) cameraCounts.get(0));
        assertEquals(2, (int) cameraCounts.get(1));
        loader.reset();
    }

    /**
     * Scans for the row whose column 1 is 5 and returns its column 2. It returns -1 when no row
     * matches, so a missing row fails the count assertion.
     */
    private static int cameraCount(Cursor cursor) {
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (cursor.getInt(1) == 5) {
                return cursor.getInt(2);
            }
        }
        return -1;
    }

    private static void awaitDeliveries(List<Integer> deliveries, int count) throws InterruptedException {
        // Gives up after 100 rounds of 50 ms, about 5 seconds, without failing; the size assertion
        // afterwards reports a shortfall.
        for (int i = 0; i < 100 && deliveries.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
