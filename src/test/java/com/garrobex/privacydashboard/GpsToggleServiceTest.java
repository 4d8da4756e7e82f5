/*
 * Checks the service that briefly flips the LOCATION_PROVIDERS_ALLOWED secure setting and then
 * restores it. toggle() registers an observer that snapshots the setting on every change, then
 * starts the service with the same intent the app sent. It runs the loopers of threads named after
 * the service so the queued work happens, and returns the snapshots in order. The test runs
 * toggle() once with location on and once with it off, and checks both the sequence of writes and
 * the final value.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The short location-provider toggle.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsToggleServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private String providers() {
        return Settings.Secure.getString(resolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    }

    private List<String> toggle() {
        List<String> seen = new ArrayList<>();
        // Each toggle() call adds a new observer that is never removed, so later calls also feed
        // earlier lists; only the returned list is checked.
        resolver.registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                false, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        seen.add(providers());
                    }
                });
        // startService records the intent, and getNextStartedService hands that same intent to the
        // controller, so onStartCommand sees what the app sent.
        app.startService(new Intent(app, GpsToggleService.class));
        Robolectric.buildService(GpsToggleService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The service's work runs on a looper thread whose name contains the service name. Idling
        // only those loopers runs it without draining unrelated ones.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("GpsToggleService")) {
                shadowOf(looper).idle();
            }
        }
        return seen;
    }

    @Test
    public void providersAreToggledAndRestored() {
        // location on: all providers off for a moment, then back
        Settings.Secure.putString(resolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        // Location on: the setting is first cleared to "" and then put back to "gps,network".
        assertEquals(Arrays.asList("", "gps,network"), toggle());
        assertEquals("gps,network", providers());

        // location off: GPS on for a moment, then off again
        Settings.Secure.putString(resolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
        // Location off: "gps" is written and then "" again.
        assertEquals(Arrays.asList("gps", ""), toggle());
        assertEquals("", providers());
    }
}
