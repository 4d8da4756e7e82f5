/*
 * Records where the device was when a stored privacy event happened, as a track point linked to
 * that event's id. One shared instance is built lazily through getInstance, and its constructor
 * creates a fused location client only when Google services are not disabled. attachLocation later
 * picks its branch from that same check. It returns early when tracking is not allowed; otherwise
 * it reads either the system's cached network fix or the fused client's last location, and stores
 * it.
 */
package com.garrobex.privacydashboard.events;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.garrobex.internal.app.PrivacyEvent;
import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocationTracker {
    private static final String logTag = LocationTracker.class.getSimpleName();
    private static LocationTracker instance;
    private final Context context;
    private FusedLocationProviderClient locationClient;

    public LocationTracker(Context context) {
        this.context = context;
        if (!DtekUtils.isGoogleServicesDisabled()) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }
    }

    /**
     * Returns the cached network-provider fix, or null when there is none or the permission is
     * missing.
     */
    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            // Fails while the location permission is not granted
        }
        return location;
    }

    /**
     * The unlocked null check skips the lock once the instance exists; the context passed on the
     * first call is the one kept.
     */
    public static LocationTracker getInstance(Context context) {
        if (instance == null) {
            // singleton instance is not yet created
            instance = createInstance(context);
        }
        return instance;
    }

    private static synchronized LocationTracker createInstance(Context context) {
        // ensure instance has not been already created by some other thread
        if (instance == null) {
            instance = new LocationTracker(context);
        }

        return instance;
    }

    public void attachLocation(PrivacyEvent event) {
        // The id is copied into a final local so the asynchronous success listener can read it; it
        // must already hold the stored event's id.
        final int eventId;

        DtekUtils.logDebug(logTag, "Handle message: " + event.id + ", " + event.time, Log.DEBUG);
        eventId = event.id;

        if(!DtekUtils.isLocationTrackingAllowed(context)) {
            return;
        }

        if (DtekUtils.isGoogleServicesDisabled()) {
            Location location = getLastKnownLocation();
            if (location != null) {
                StorageUtils.insertTrackPoint(context, eventId, location.getLatitude(),
                        location.getLongitude(), location.getTime());
            }
        } else {
            // Runs asynchronously; a null last location stores nothing.
            locationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(final Location location) {
                            if (location != null) {
                                StorageUtils.insertTrackPoint(context, eventId, location.getLatitude(),
                                        location.getLongitude(), location.getTime());
                            }
                        }
                    });
        }
    }
}
