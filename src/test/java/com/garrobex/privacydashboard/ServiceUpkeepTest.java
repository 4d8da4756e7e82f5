/*
 * Drives ClientService through a ServiceHost. Every test starts with a fresh host and one app
 * requesting CAMERA, and tearDown stops the service's threads. The tests check the scheduled
 * alarms and upkeep deferred until a charger is connected, the crash guard that counts crashes
 * close together, and the counters dump prints after platform events. Provider rows are counted
 * through host.rows.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The service's scheduled upkeep, its crash guard and its dumpsys output.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceUpkeepTest {
    /**
     * Every service action shares this prefix; alarms are told apart by the suffix.
     */
    private static final String ACTION = "com.garrobex.privacydashboard.ClientService.intent.action.";
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost();
        host.installApp(ServiceHost.PKG, ServiceHost.UID, "android.permission.CAMERA");
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    private List<List<String>> events() {
        // Only the row id is fetched, because the tests count rows.
        return host.rows(DashboardContract.Events.uri, null, "_id");
    }

    @Test
    public void alarmsStartCleanupAndTelemetryOnPower() {
        host.start();
        // Waits for the setup tasks so that scheduling is done before the alarms are read.
        host.drainAsyncTasks();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        Map<String, ShadowAlarmManager.ScheduledAlarm> byAction = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            // Alarms are keyed by the action of their saved intent; a second alarm with the same
            // action would replace the first in the map.
            byAction.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm);
        }
        // 86400000 ms is one day and 604800000 ms is seven days.
        assertEquals(86400000L, byAction.get(ACTION + "CLEANUP").interval);
        assertEquals(604800000L, byAction.get(ACTION + "TELEMETRY").interval);
        assertEquals(604800000L, byAction.get(ACTION + "WEEKLY_SCAN").interval);

        // an event from before the two-week window
        ContentValues old = new ContentValues();
        old.put("events_packageId", StorageUtils.getPackageIdByName(host.app, ServiceHost.PKG));
        old.put("events_sensor", 5);
        // 15 days old, past the two-week window the cleanup keeps.
        old.put("events_time", System.currentTimeMillis() - 15 * 86400000L);
        host.app.getContentResolver().insert(DashboardContract.Events.uri, old);
        SharedPreferences prefs = DtekUtils.getPreferences(host.app,
                "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_PRIVATE);

        // on battery the alarms only leave the work for the charger
        alarms.fireAlarm(byAction.get(ACTION + "CLEANUP"));
        // A fired alarm only records a start request; deliverStart hands it to the running
        // service.
        host.deliverStart();
        alarms.fireAlarm(byAction.get(ACTION + "TELEMETRY"));
        host.deliverStart();
        host.drainAsyncTasks();
        // The old event is still there, so the cleanup did not run on battery, and telemetry wrote
        // nothing.
        assertEquals(1, events().size());
        assertFalse(prefs.contains("last_telemetry_event_details"));

        ShadowSystemClock.advanceBy(Duration.ofHours(3));
        // Connecting power runs the work the alarms left: the old event is deleted and the
        // telemetry details are stored.
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        host.settle();
        host.drainAsyncTasks();
        assertEquals(0, events().size());
        assertTrue(prefs.contains("last_telemetry_event_details"));
    }

    @Test
    public void secondCrashWithinTenSecondsDisablesService() {
        List<Throwable> platformCrashes = new ArrayList<>();
        // the platform's own handler, which ends the process
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> platformCrashes.add(e));
        host.start();
        // After start, the default handler is the service's guard.
        Thread.UncaughtExceptionHandler guard = Thread.getDefaultUncaughtExceptionHandler();
        Thread worker = host.bgLooper.getThread();

        guard.uncaughtException(worker, new IllegalStateException("first"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        // 11 seconds separate the two crashes, beyond the ten-second window, so both reach the
        // platform handler and the service stays enabled.
        guard.uncaughtException(worker, new IllegalStateException("eleven seconds later"));
        assertEquals(2, platformCrashes.size());
        assertTrue(DtekUtils.isServiceEnabled(host.app));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // Only 3 seconds after the previous crash: this one is not passed on, and the service is
        // disabled.
        guard.uncaughtException(worker, new IllegalStateException("three seconds later"));
        assertEquals(2, platformCrashes.size());
        assertFalse(DtekUtils.isServiceEnabled(host.app));
        // An event arriving after the service was disabled adds no row.
        host.platform.noteCameraEvent(ServiceHost.UID, ServiceHost.PKG);
        host.settle();
        assertEquals(0, events().size());
    }

    @Test
    public void crashAfterServiceRestartReachesThePlatform() {
        List<Throwable> platformCrashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> platformCrashes.add(e));
        host.start();
        // Destroying and starting again creates a new background looper, which start records in
        // bgLooper.
        host.controller.destroy();
        host.settle();
        host.bgLooper.quitSafely();
        host.start();

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(host.bgLooper.getThread(),
                new IllegalStateException("first since the restart"));
        // The first crash since the restart is passed on, so the earlier run's crashes are not
        // counted against this one.
        assertEquals(1, platformCrashes.size());
        assertTrue(DtekUtils.isServiceEnabled(host.app));
    }

    @Test
    public void dumpPrintsCounters() {
        ClientService service = host.start();
        // Two camera events and a microphone start and finish make four calls; the dump is
        // expected to show 4 arrived, 3 pre-processed and 1 post-processed.
        host.platform.noteCameraEvent(ServiceHost.UID, ServiceHost.PKG);
        host.platform.noteCameraEvent(ServiceHost.UID, ServiceHost.PKG);
        host.platform.startMicEvent(ServiceHost.UID, ServiceHost.PKG);
        host.settle();
        host.platform.finishMicEvent(ServiceHost.UID, ServiceHost.PKG);
        host.settle();
        host.drainAsyncTasks();

        StringWriter out = new StringWriter();
        // The file descriptor is null; the output is read only from the PrintWriter.
        service.dump(null, new PrintWriter(out), new String[0]);
        String text = out.toString();
        assertTrue(text, text.contains("Overall events arrived 4"));
        assertTrue(text, text.contains("Events pre processed 3"));
        assertTrue(text, text.contains("Events post processed 1"));
        assertTrue(text, text.contains("Cleanup state"));
    }
}
