// Stand-in for Google Play services' fused location client
// (com.google.android.gms.location.FusedLocationProviderClient): it hands on to Android's
// LocationManager, taking the newest last known fix of all its providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Location client over all of the device's location providers.
 */
public class FusedLocationProviderClient {
    private final Context context;

    public FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The newest last known location of the providers the app may read, or null when there is
     * none. The task fails when the app may read none of them.
     */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            // The task is already complete on return here, while Play services completes it later
            // from its own fused estimate rather than from the providers' last fixes.
            source.setResult(findLastLocation());
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private Location findLastLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location newest = null;
        SecurityException denied = null;
        boolean anyAllowed = false;
        for (String provider : locationManager.getAllProviders()) {
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
                anyAllowed = true;
            } catch (SecurityException e) {
                denied = e;
                continue;
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (location != null && (newest == null
                    || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos()
                    || (location.getElapsedRealtimeNanos() == newest.getElapsedRealtimeNanos()
                    && location.getTime() > newest.getTime()))) {
                newest = location;
            }
        }
        if (!anyAllowed && denied != null) {
            throw denied;
        }
        return newest;
    }
}
