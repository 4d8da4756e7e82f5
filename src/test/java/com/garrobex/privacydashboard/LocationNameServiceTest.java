/*
 * Tests LocationNameService, which looks up the address of the Location in its start intent and
 * broadcasts the result. The DeviceGeocoder shadow replaces Geocoder, so every lookup returns the
 * static list the test sets. setUp grants the internal permission and registers a receiver guarded
 * by it, so the service's broadcast is delivered. lookUp starts the service, runs its worker
 * looper, idles the main looper to deliver the broadcast and returns the newest extras.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The address of an event's location, as the usage tracker asks for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationNameServiceTest.DeviceGeocoder.class)
public class LocationNameServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Bundle> results = new ArrayList<>();

    /**
     * The device's geocoder: answers every lookup with the addresses set here.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so the test can set it before the service creates its Geocoder; it also carries
         * over between tests, and each test assigns it before each lookup.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so the service goes on to ask it for addresses.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored; every address in the list comes back, even
            // more than were asked for.
            return addresses;
        }
    }

    @Before
    public void setUp() {
        // The receiver below needs senders to hold this permission. The service runs in the same
        // app, so the app must hold it for the broadcast to arrive.
        shadowOf(app).grantPermissions("com.garrobex.privacydashboard.ACCESS_INTERNAL_DATA");
        // registered as the usage tracker's page registers it
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getExtras());
            }
        }, new IntentFilter("com.garrobex.privacydashboard.ACTION_LOCATION_ADDRESS"),
                "com.garrobex.privacydashboard.ACCESS_INTERNAL_DATA", null);
    }

    private static Address address(String line0, String locality, String adminArea, String country) {
        // Fields are set exactly as passed, so a null locality or country reaches the service as
        // null.
        Address address = new Address(Locale.CANADA);
        address.setAddressLine(0, line0);
        address.setLocality(locality);
        address.setAdminArea(adminArea);
        address.setCountryName(country);
        return address;
    }

    private Bundle lookUp(Location location) {
        app.startService(new Intent(app, LocationNameService.class).putExtra("location", location));
        Robolectric.buildService(LocationNameService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("LocationNameService")) {
                shadowOf(looper).idle();
            }
        }
        // The broadcast is sent from the worker thread but delivered on the main looper, so this
        // idle must come after the worker has run.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if no broadcast arrived, so a missing reply fails the test here.
        return results.remove(results.size() - 1);
    }

    @Test
    public void addressIsBroadcastForTheLocation() {
        Location location = new Location("");
        location.setLatitude(43.4643);
        location.setLongitude(-80.5204);

        // the last address with a country wins; without a locality its first line stands in
        DeviceGeocoder.addresses = Arrays.asList(
                address("200 University Ave W", "Waterloo", "Ontario", "Canada"),
                address("King St N", null, "Ontario", "Canada"),
                address("Somewhere", "Nowhere", "Nil", null));
        // The third address has no country and is skipped. The second has a null locality, so its
        // first line is used and joined with its admin area and country: "King St N, Ontario,
        // Canada".
        Bundle found = lookUp(location);
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, found.getInt("result"));
        assertEquals("King St N, Ontario, Canada", found.getString("location"));
        // The key is the Location's toString(), so a receiver can match the reply to the place it
        // asked about.
        assertEquals(location.toString(), found.getString("locationHashKey"));

        // With no addresses the result is 0, Activity.RESULT_CANCELED, and no location string is
        // sent.
        DeviceGeocoder.addresses = new ArrayList<>();
        Bundle none = lookUp(location);
        assertEquals(0, none.getInt("result"));
        assertNull(none.getString("location"));
    }
}
