// Stand-in for the AMap SDK's initializer (com.amap.api.maps.MapsInitializer), as
// privacydashboard/AmapViewActivity calls it.
package com.amap.api.maps;

import android.content.Context;
import android.os.RemoteException;

/**
 * Prepares the map SDK for an application.
 */
public final class MapsInitializer {

    /**
     * Declares RemoteException as the SDK's does, since the SDK reaches a map service; this one is
     * in-process, needs no preparing and does not fail.
     */
    public static void initialize(Context context) throws RemoteException {
    }
}
