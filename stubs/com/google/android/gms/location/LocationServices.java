// Stand-in for Google Play services' location entry point (com.google.android.gms.location.LocationServices).
package com.google.android.gms.location;

import android.content.Context;

/**
 * Gives the location clients.
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
