/*
 * Drives the weekly telemetry path through the real ClientService. The test fills the provider
 * with packages and events, gives the device the privacy-stats system service and a charging
 * battery, creates the service, and then finds and fires its TELEMETRY alarm. It hands the
 * resulting start to the service by hand. The TelemetryHost started at the top receives what the
 * reporter sends, and the test decodes the summary into package/sensor counts. tearDown destroys
 * the service and calls TelemetryHost.forgetApp so no state carries into the next test.
 */
package com.garrobex.privacydashboard.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.garrobex.privacydashboard.ClientService;
import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.telemetry.TelemetryHost;

import blackberry.app.PrivacyStatsManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * ClientService's weekly TELEMETRY alarm has TelemetryReporter send the
 * database's event counts to the telemetry service.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryReporterTest {
    /**
     * Must equal the action of the alarm's saved intent and of the start intent the fired alarm
     * brings; both searches below match on it.
     */
    private static final String TELEMETRY = "com.garrobex.privacydashboard.ClientService.intent.action.TELEMETRY";
    private ServiceController<ClientService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        TelemetryHost.forgetApp();
    }

    @Test
    public void weeklyAlarmSendsEventCounts() throws Exception {
        TelemetryHost host = new TelemetryHost().installService();
        host.startApp();
        Application app = host.app;
        StorageUtils.reset(app);
        ContentResolver resolver = app.getContentResolver();
        long maps = insertPackage(app, 10201, "com.example.maps");
        long chat = insertPackage(app, 10202, "com.example.chat");
        long now = System.currentTimeMillis();
        // Four events are summed by quantity. maps has sensor 1 with quantities 2 (foreground) and
        // 1 (background), and sensor 5 with 3 (foreground). chat has sensor 4 with 4 (background).
        // These become the counts asserted at the end.
        insertEvent(resolver, maps, 1, 2, 1, now - 3_600_000L);
        insertEvent(resolver, maps, 1, 1, 0, now - 7_200_000L);
        insertEvent(resolver, maps, 5, 3, 1, now - 3_600_000L);
        insertEvent(resolver, chat, 4, 4, 0, now - 3_600_000L);

        // The device: the platform's privacy-stats service, and the phone on its charger.
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService("privacystats", new PrivacyStatsManager(app));
        // The broadcast is sticky, so a later registration for ACTION_BATTERY_CHANGED reads the
        // charging status at once without a new broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The device ran its first scan long ago (that scan holds the AsyncTask serial executor for a minute).
        DtekUtils.getPreferences(app, "com.garrobex.privacydashboard.PREFERENCES", 0).edit()
                .putBoolean("show_first_scan_notification", false).commit();
        service = Robolectric.buildService(ClientService.class).create();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm weekly = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (TELEMETRY.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                weekly = alarm;
            }
        }
        assertNotNull(weekly);
        // 604800000 ms is 7 × 24 × 60 × 60 × 1000, which is one week.
        assertEquals(604800000L, weekly.interval);
        // Firing only queues the alarm's start. The loop drains started services until it reaches
        // the one with the TELEMETRY action, skipping starts with other actions.
        alarms.fireAlarm(weekly);
        Intent fired;
        do {
            fired = shadowOf(app).getNextStartedService();
        } while (fired != null && !TELEMETRY.equals(fired.getAction()));
        // The alarm's start must be delivered to the service by hand; startCommand(0, 2) passes
        // flags 0 and start id 2.
        service.withIntent(fired).startCommand(0, 2);

        // Two sends are awaited. Only the one whose eventDesc is SummaryEventDetails carries the
        // summary, and it is also the one checked for the device id.
        assertTrue(host.await(2));
        JSONArray summary = null;
        for (int i = 0; i < 2; i++) {
            Map<String, Object> data = host.data(i);
            if ("SummaryEventDetails".equals(data.get("eventDesc"))) {
                summary = new JSONArray((String) data.get("Summary"));
                assertEquals("5f2b9c01d3e4a677", data.get("DeviceId"));
            }
        }
        assertNotNull(summary);
        assertEquals(2, summary.length());
        JSONObject counts = new JSONObject();
        // Each summary entry is an object with one key, the package name. Its value is an array of
        // one-key objects mapping a sensor name to its fg/bg counts. Flattening gives keys such as
        // com.example.maps/Location.
        for (int i = 0; i < summary.length(); i++) {
            JSONObject entry = summary.getJSONObject(i);
            String name = entry.keys().next();
            JSONArray sensors = entry.getJSONArray(name);
            for (int j = 0; j < sensors.length(); j++) {
                String sensor = sensors.getJSONObject(j).keys().next();
                counts.put(name + "/" + sensor, sensors.getJSONObject(j).getJSONObject(sensor).toString());
            }
        }
        // Four events give three package/sensor pairs. The two maps location events split into fg
        // 2 (quantity 2) and bg 1 (quantity 1), which shows that counts sum quantities by the
        // foreground flag rather than counting rows.
        assertEquals(3, counts.length());
        assertEquals("{\"fg\":2,\"bg\":1}", counts.getString("com.example.maps/Location"));
        assertEquals("{\"fg\":3,\"bg\":0}", counts.getString("com.example.maps/Camera"));
        assertEquals("{\"fg\":0,\"bg\":4}", counts.getString("com.example.chat/Microphone"));
        // Polls for up to 250 rounds of about 20 ms, running main-looper work each round, until
        // the reporter stops and its wake lock is released. The asserts after the loop require
        // both.
        for (int i = 0; i < 250 && (TelemetryReporter.isRunning() || ShadowPowerManager.getLatestWakeLock().isHeld()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(TelemetryReporter.isRunning());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * An installed app, and its row as the app stores it.
     */
    private static long insertPackage(Application app, int uid, String name) {
        // The package manager gets an installed app with this uid and name, and the provider gets
        // a matching untrusted packages row. The returned id is the row id parsed from the
        // insert's URI.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        ContentValues values = new ContentValues();
        values.put("packages_uid", uid);
        values.put("packages_packageName", name);
        values.put("packages_packageTrusted", 0);
        return ContentUris.parseId(app.getContentResolver().insert(DashboardContract.Packages.uri, values));
    }

    private static void insertEvent(ContentResolver resolver, long packageId, int sensor, int quantity,
                                    int foreground, long time) {
        // Every event is stored finished (state 1) with a one-second duration; only sensor,
        // quantity, foreground flag and time vary between calls.
        ContentValues values = new ContentValues();
        values.put("events_packageId", packageId);
        values.put("events_sensor", sensor);
        values.put("events_time", time);
        values.put("events_duration", 1000);
        values.put("events_state", 1);
        values.put("events_quantity", quantity);
        values.put("events_isForeground", foreground);
        assertNotNull(resolver.insert(DashboardContract.Events.uri, values));
    }
}
