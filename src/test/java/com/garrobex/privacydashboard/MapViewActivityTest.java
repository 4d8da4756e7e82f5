/*
 * Tests the two map screens that plot an event's track points. showMap starts MapViewActivity with
 * the last point and the list of LatLng as extras and idles the main looper. It then asks the map
 * fragment for its map and idles again so the callback runs. camera() returns the last camera move
 * the map recorded. The Google screen fits the points' bounds with 100 px padding when they are
 * far enough apart, and otherwise centres on the last point at zoom 17. The AMap screen takes the
 * points as two parallel float arrays.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The map screens show an event's track points.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewActivityTest {

    private static Location place(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private GoogleMap showMap(Location last, LatLng... points) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapViewActivity.class);
        intent.putExtra("EXTRA_LAST_TRACK_POINT", last);
        intent.putExtra("EXTRA_TRACK_POINTS", new ArrayList<>(Arrays.asList(points)));
        Activity activity = Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array lets the callback store the map; it stays null if the callback never
        // runs.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static CameraUpdate camera(GoogleMap map) {
        // Throws if the screen made no camera move, failing the test there.
        List<CameraUpdate> moves = map.getCameraMoves();
        return moves.get(moves.size() - 1);
    }

    @Test
    public void trackPointsAreMarkedAndFitted() {
        // two points 550 m apart north-south, the last one shown on top
        GoogleMap map = showMap(place(43.4700, -80.5400), new LatLng(43.4650, -80.5400), new LatLng(43.4700, -80.5400));
        List<MarkerOptions> markers = map.getMarkers();
        // Two track points give three markers. The first is at the first point, and index 2 is at
        // the last point's position.
        assertEquals(3, markers.size());
        assertEquals(new LatLng(43.4650, -80.5400), markers.get(0).getPosition());
        assertEquals(new LatLng(43.4700, -80.5400), markers.get(2).getPosition());
        CameraUpdate fitted = camera(map);
        // Both points share a longitude, so the southwest corner is the point with the lower
        // latitude, 43.4650.
        assertEquals(new LatLng(43.4650, -80.5400), fitted.getBounds().southwest);
        assertEquals(100, fitted.getPadding());

        // a walk along one street, east-west, is fitted too
        map = showMap(place(43.4700, -80.5400), new LatLng(43.4700, -80.5470), new LatLng(43.4700, -80.5400));
        assertEquals(new LatLng(43.4700, -80.5470), camera(map).getBounds().southwest);

        // points closer than 100 m: centred on the last one
        map = showMap(place(43.4700, -80.5400), new LatLng(43.4696, -80.5400), new LatLng(43.4700, -80.5400));
        // Null bounds shows the move is a position update rather than a bounds fit.
        assertNull(camera(map).getBounds());
        assertEquals(17f, camera(map).getPosition().zoom, 0f);
        assertEquals(new LatLng(43.4700, -80.5400), camera(map).getPosition().target);
    }

    @Test
    public void amapScreenMarksTrackPoints() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AmapViewActivity.class);
        // place takes doubles, so these float literals are widened and the assertions allow a
        // small delta.
        intent.putExtra("EXTRA_LAST_TRACK_POINT", place(31.2304f, 121.4737f));
        // The latitude and longitude arrays pair by index: point i is (lat[i], lng[i]).
        intent.putExtra("EXTRA_TRACK_POINTS_LAT", new float[]{31.2300f, 31.2304f, 31.2310f});
        intent.putExtra("EXTRA_TRACK_POINTS_LNG", new float[]{121.4730f, 121.4737f, 121.4744f});
        ActivityController<AmapViewActivity> controller = Robolectric.buildActivity(AmapViewActivity.class, intent).setup();
        AMap map = ((com.amap.api.maps.MapFragment) controller.get().getFragmentManager()
                .findFragmentById(R.id.amap_mapview_activity)).getMap();
        assertEquals(3, map.getMarkers().size());
        assertEquals(31.2304f, map.getMarkers().get(1).getPosition().latitude, 1e-6);
        // 31.2305 is the midpoint of the latitude span 31.2300 to 31.2310.
        assertEquals(31.2305f, map.getCameraTarget().latitude, 1e-4);

        // back on screen: drawn afresh, not twice
        controller.pause().resume();
        // After resume the marker count is still three, not six.
        assertEquals(3, map.getMarkers().size());
    }
}
