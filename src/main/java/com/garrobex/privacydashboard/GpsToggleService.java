package com.garrobex.privacydashboard;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Briefly toggles the allowed location providers and then restores the
 * previous state.
 */
public class GpsToggleService extends IntentService {
    /**
     * Tag string is the simple class name, so it follows any rename of the class.
     */
    private static final String logTag = GpsToggleService.class.getSimpleName();

    public GpsToggleService() {
        super("GpsToggleService");
    }

    /**
     * An interrupt is swallowed, so the wait can end early and the second write still happens.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    private void setLocationProviders(ContentResolver cr, String providersAllowed) {
        Settings.Secure.putString(cr, Settings.Secure.LOCATION_PROVIDERS_ALLOWED, providersAllowed);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContentResolver cr = getContentResolver();
        String allowedProviders = Settings.Secure.getString(cr, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // Only an empty, non-null value counts as location off. A null value takes the else
        // branch, and that null is what gets written back when restoring.
        if (allowedProviders != null && allowedProviders.equals("")) {
            // Location is off, so briefly enable GPS
            setLocationProviders(cr, LocationManager.GPS_PROVIDER);
            // Allow time for the change to actually take effect
            sleepQuietly(1000);
            // and disable it again
            setLocationProviders(cr, "");
        } else {
            // Otherwise, briefly turn all providers off...
            setLocationProviders(cr, "");
            // Allow time for the change to actually take effect
            sleepQuietly(1000);
            // Then restore the previous providers
            setLocationProviders(cr, allowedProviders);
        }
    }
}
