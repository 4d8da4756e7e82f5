/*
 * Tests the path from platform privacy events through ClientService into the provider's events,
 * data and trackPoints tables. setUp installs TEST_APP with camera, contacts and audio
 * permissions. note() sends one event through TestEventHelper and settles, and settleFlushes()
 * forces out reads still held for merging. The tests cover the stored rows and their track points,
 * the network fix taken without Google services, the logging switch across a service restart, and
 * a history clear that resets merging.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.garrobex.internal.app.PrivacyEvent;
import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.test.TestEventHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.List;

/**
 * Privacy events from the platform service reach the app's provider through
 * ClientService; event logging switched off and on; event history cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyEventsTest {
    private static final String TEST_APP = "com.garrobex.pdbtest";
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost();
        host.installApp(TEST_APP, 10123, "android.permission.CAMERA",
                "android.permission.READ_CONTACTS", "android.permission.RECORD_AUDIO");
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    private List<List<String>> events(String... columns) {
        // All event rows, each as the requested columns in order.
        return host.rows(DashboardContract.Events.uri, null, columns);
    }

    private void note(int sensor) {
        TestEventHelper.getTestAppUid(host.app);
        TestEventHelper.noteEvent(host.app, TestEventHelper.createEvent(sensor, 0));
        host.settle();
    }

    @Test
    public void eventsArePreparedAndStored() throws Exception {
        // location attached to events: battery saving off and the permission granted
        DtekUtils.getPreferences(host.app, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_PRIVATE)
                .edit().putBoolean("location_battery_saving_enabled", false).commit();
        shadowOf(host.app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.65);
        fix.setLongitude(-79.38);
        fix.setTime(1234L);
        // The simulated fix is set before start(), so the service has it from its first event.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        host.start();

        note(5);
        note(1);
        // An event that is started and then finished gives one row with state 1 and a duration.
        PrivacyEvent mic = TestEventHelper.createEvent(4, 2);
        TestEventHelper.startEvent(host.app, mic);
        host.settle();
        TestEventHelper.finishEvent(host.app, mic);
        // Three reads of sensor 2 in a row are merged into one row with quantity 3.
        for (int i = 0; i < 3; i++) {
            note(2);
        }
        // Flushes the merged row so it is in the table before the reads below.
        host.settleFlushes();

        // The first event created the package row for TEST_APP, with its uid and packageTrusted 0.
        assertEquals(Arrays.asList("10123", "0"), host.rows(DashboardContract.Packages.uri,
                "packages_packageName='" + TEST_APP + "'", "packages_uid", "packages_packageTrusted").get(0));
        List<List<String>> events = events("_id", "events_sensor", "events_state", "events_quantity");
        // Rows are in arrival order, ids 1 to 4. Only the started-and-finished event has state 1,
        // and the merged reads give quantity 3.
        assertEquals(Arrays.asList(
                Arrays.asList("1", "5", "0", "1"),
                Arrays.asList("2", "1", "0", "1"),
                Arrays.asList("3", "4", "1", "1"),
                Arrays.asList("4", "2", "0", "3")), events);
        // Index 2 is the mic event, the only one with a start and a finish.
        assertTrue(Long.parseLong(events("events_duration").get(2).get(0)) >= 0);
        // the camera event's payload; the three contact reads merged into one row's payload list
        List<List<String>> data = host.rows(DashboardContract.Data.uri, null, "data_eventId", "data_data");
        // Only events 1 and 4 have data rows. Event 4's payload is a JSON array of three entries,
        // one per merged read.
        assertEquals(Arrays.asList("1", "[{\"type\":2}]"), data.get(0));
        assertEquals("4", data.get(1).get(0));
        assertEquals(3, new JSONArray(data.get(1).get(1)).length());
        // the location event's own place; the device's fix for the others (merged reads add none)
        assertEquals(Arrays.asList(
                Arrays.asList("1", "43.65"),
                Arrays.asList("2", "56.3269"),
                Arrays.asList("3", "43.65"),
                Arrays.asList("4", "43.65")),
                host.rows(DashboardContract.TrackPoints.uri, null, "trackPoints_eventId", "trackPoints_latitude"));
    }

    @Test
    public void deviceWithoutGoogleServicesTakesTheNetworkFix() {
        // Without Google services and with only the coarse permission, the network fix, latitude
        // 31.23, is used and the GPS one, 1.5, is ignored.
        ShadowSystemProperties.override("ro.product.google.services", "disabled");
        DtekUtils.getPreferences(host.app, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_PRIVATE)
                .edit().putBoolean("location_battery_saving_enabled", false).commit();
        shadowOf(host.app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(1.5);
        gps.setLongitude(2.5);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(31.23);
        network.setLongitude(121.47);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        host.start();

        note(5);
        assertEquals(Arrays.asList(Arrays.asList("1", "31.23")),
                host.rows(DashboardContract.TrackPoints.uri, null, "trackPoints_eventId", "trackPoints_latitude"));
    }

    /**
     * The broadcast the settings screen sends when the user flips the logging switch.
     */
    private void switchLogging(boolean enabled) {
        DtekUtils.getPreferences(host.app, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_PRIVATE)
                .edit().putBoolean("event_logging_enabled", enabled).commit();
        // Sent only to this package and guarded by the internal permission. The preference is
        // written first so the broadcast and the stored setting agree.
        Intent intent = new Intent("com.garrobex.privacydashboard.ClientService.intent.action.ENABLED_EVENT_LOGGING");
        intent.putExtra("enabled", enabled);
        intent.setPackage(host.app.getPackageName());
        host.app.sendBroadcast(intent, "com.garrobex.privacydashboard.ACCESS_INTERNAL_DATA");
        host.settle();
    }

    @Test
    public void loggingSwitchedOffAndOn() {
        host.start();
        switchLogging(false);
        note(5);
        // While logging is off the event is dropped and no row is stored.
        assertEquals(0, events("_id").size());

        switchLogging(true);
        note(5);
        assertEquals(1, events("_id").size());

        // a service started with logging off stays deaf
        switchLogging(false);
        // Destroying and clearing the controller makes start() create a new service instance while
        // the preference is still false.
        host.controller.destroy();
        host.controller = null;
        host.start();
        note(5);
        // The count stays at 1: the new instance records nothing.
        assertEquals(1, events("_id").size());
    }

    @Test
    public void clearedHistoryStartsAfresh() {
        host.start();
        note(2);
        note(2);
        host.settleFlushes();
        // Two reads merged into one row with quantity 2.
        assertEquals(Arrays.asList(Arrays.asList("2", "2")), events("events_sensor", "events_quantity"));

        // what the settings screen's clear-history task does
        ContentResolver resolver = host.app.getContentResolver();
        // Track points and data go before events, in the same order the settings task uses.
        resolver.delete(DashboardContract.TrackPoints.uri, null, null);
        resolver.delete(DashboardContract.Data.uri, null, null);
        resolver.delete(DashboardContract.Events.uri, null, null);
        // deliverStart hands this start intent to the running service, so it sees the clear before
        // the next read arrives.
        DtekUtils.startClientService(host.app, true, true, false);
        host.deliverStart();

        // a read within the merge window of the deleted one is a new event
        note(2);
        host.settleFlushes();
        // The read after the clear starts a new row with quantity 1 instead of adding to the
        // deleted one.
        assertEquals(Arrays.asList(Arrays.asList("2", "1")), events("events_sensor", "events_quantity"));
    }
}
