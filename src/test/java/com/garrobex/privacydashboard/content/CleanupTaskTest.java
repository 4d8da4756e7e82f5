/*
 * Tests the cleanup that ClientService runs at start and on charger connection, seen through the
 * app's ContentResolver. setUp resets device state and registers two installed apps as packages,
 * whose row ids the events then reference. Each test takes the finished-run count from
 * DataLayerRig.finishedCleanups, which reads CleanupTask's accumulated history, before triggering
 * a run and compares after. The first test places rows at known offsets around the retention edges
 * and checks what survives and what removal times are recorded; the second checks the two-hour gap
 * between charger-started runs.
 */
package com.garrobex.privacydashboard.content;

import static com.garrobex.privacydashboard.content.DataLayerRig.DAY;
import static com.garrobex.privacydashboard.content.DataLayerRig.count;
import static com.garrobex.privacydashboard.content.DataLayerRig.firstLong;
import static com.garrobex.privacydashboard.content.DataLayerRig.insertEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The daily upkeep: the cleanup ClientService runs keeps the last 14 days of events (and up
 * to 2 minutes ahead), remembering per package and sensor when removed events happened.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanupTaskTest {
    /**
     * Used to put events one minute either side of the 14-day and 2-minute edges.
     */
    private static final long MINUTE = 60 * 1000;
    private Application app;
    private ContentResolver resolver;
    private long alpha;
    private long beta;

    @Before
    public void setUp() {
        app = DataLayerRig.device();
        resolver = app.getContentResolver();
        DataLayerRig.installApp(app, "com.example.alpha", 10101, "android.permission.CAMERA");
        DataLayerRig.installApp(app, "com.example.beta", 10102, "android.permission.RECORD_AUDIO");
        // addPackage returns the package row id, which is what events_packageId holds below.
        alpha = StorageUtils.addPackage(app, 10101, "com.example.alpha");
        beta = StorageUtils.addPackage(app, 10102, "com.example.beta");
    }

    @Test
    public void serviceStartRemovesEventsOutsideRetention() throws Exception {
        long now = System.currentTimeMillis();
        // The oldest event also gets a payload and a track point, so the test can see them removed
        // along with it.
        long oldest = insertEvent(resolver, alpha, 5, now - 20 * DAY);
        StorageUtils.storeData(app, oldest, "[{\"type\":2}]");
        StorageUtils.insertTrackPoint(app, oldest, 48.8566, 2.3522, now - 20 * DAY);
        insertEvent(resolver, alpha, 5, now - 15 * DAY);
        long yesterday = insertEvent(resolver, alpha, 5, now - DAY);
        // Just inside and just outside the 14-day edge: 14 days minus a minute is kept, 14 days
        // plus a minute is removed.
        long justInside = insertEvent(resolver, alpha, 1, now - 14 * DAY + MINUTE);
        insertEvent(resolver, alpha, 1, now - 14 * DAY - MINUTE);
        // One minute ahead is within the 2-minute allowance and kept; ten minutes ahead is past it
        // and removed.
        long soon = insertEvent(resolver, beta, 4, now + MINUTE);
        insertEvent(resolver, beta, 4, now + 10 * MINUTE);
        // The 15-day-old alert is expected to go and the current one to stay.
        StorageUtils.insertAlert(app, 1, alpha, "com.example.alpha", 5, 0, now - 15 * DAY);
        StorageUtils.insertAlert(app, 1, alpha, "com.example.alpha", 5, 0, now);

        // Baseline first, because the history count grows across every test in the process.
        int runs = DataLayerRig.finishedCleanups();
        DataLayerRig.startClientService(app);
        assertEquals(runs + 1, DataLayerRig.finishedCleanups());

        // Seven events in, four removed (20 and 15 days old, 14 days plus a minute, ten minutes
        // ahead), leaving exactly these three.
        assertEquals(3, count(resolver, DashboardContract.Events.uri, "_id IN (?,?,?)",
                String.valueOf(yesterday), String.valueOf(justInside), String.valueOf(soon)));
        assertEquals(3, count(resolver, DashboardContract.Events.uri, null));
        assertEquals(0, count(resolver, DashboardContract.Data.uri, null));
        assertEquals(0, count(resolver, DashboardContract.TrackPoints.uri, null));
        assertEquals(1, count(resolver, DashboardContract.Alerts.uri, null));
        // The time of the newest removed event is kept per package and sensor.
        assertEquals(now - 15 * DAY, firstLong(resolver, DashboardContract.CleanedEventsTime.uri,
                "CleanedEventsTime_timestamp", "CleanedEventsTime_packageId=? AND CleanedEventsTime_sensor=5",
                String.valueOf(alpha)));
        // Alpha's only removed sensor-1 event is the one a minute past the edge, so its time is
        // recorded.
        assertEquals(now - 14 * DAY - MINUTE, firstLong(resolver, DashboardContract.CleanedEventsTime.uri,
                "CleanedEventsTime_timestamp", "CleanedEventsTime_packageId=? AND CleanedEventsTime_sensor=1",
                String.valueOf(alpha)));
        // One row per removed package and sensor pair: alpha with 5, alpha with 1 and beta with 4.
        assertEquals(3, count(resolver, DashboardContract.CleanedEventsTime.uri, null));
        // The history text records this run's four removals.
        assertTrue(CleanupTask.appendHistory(null).toString().contains(" 4 events deleted in "));
    }

    @Test
    public void chargerRunsCleanupOnlyTwoHoursAfterTheLastOne() throws Exception {
        DataLayerRig.startClientService(app);
        int runs = DataLayerRig.finishedCleanups();

        // startClientService has just run a cleanup, so this charger event must not start another;
        // the half-second sleep gives a wrongly started run time to show up.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(runs, DataLayerRig.finishedCleanups());

        // Moving the clock one second past two hours lets the next charger event start a run,
        // which is waited for because it finishes on the executor, not the main thread.
        ShadowSystemClock.advanceBy(Duration.ofHours(2).plusSeconds(1));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        DataLayerRig.awaitCleanups(runs + 1);
        assertEquals(runs + 1, DataLayerRig.finishedCleanups());
    }
}
