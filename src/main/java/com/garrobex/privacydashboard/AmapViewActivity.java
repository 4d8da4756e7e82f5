/*
 * Shows a list of geolocation track points as blue markers on an AMap map. onCreate reads the
 * points from the launching intent's extras and sets up a toolbar with an up button. onResume
 * initializes the AMap SDK, fetches and caches the map from the layout's map fragment, then
 * redraws the markers. A telemetry stay timer runs between onResume and onPause.
 */
package com.garrobex.privacydashboard;

import android.app.ActionBar;
import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toolbar;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 *
 * Activity to show geolocation tracks in AMap
 *
 */

public class AmapViewActivity extends Activity {
    private static final String TAG = "AmapViewActivity";

    /**
     * Read from the intent extras; stays null when the intent carries none.
     */
    private Location lastTrackPoint;
    /**
     * Built from parallel latitude and longitude float arrays matched by index; null when the
     * intent has no extras.
     */
    private Tracks.TrackPointList trackPoints;
    private AMap map;

    /**
     * Obtain the map from the map fragment if not yet done
     */
    private void initMap() {
        if (map == null) {
            // Fetched once and cached, so later resumes reuse the same map object.
            map = ((MapFragment) getFragmentManager().findFragmentById(R.id.amap_mapview_activity)).getMap();
        }
    }

    /**
     * Add/update track point marker(s) on map
     */
    private void addTrackMarkers() {
        // Does nothing when map support is unavailable, the map was not obtained, or there are no
        // points.
        if (MapSupport.isAvailable() && map != null && trackPoints != null && trackPoints.size() > 0) {
            Log.i(TAG, "TrackPointsList size: " + trackPoints.size() + " when adding markers for Amap");
            // Clearing first keeps repeated resumes from stacking duplicate markers.
            map.clear();
            ArrayList<MarkerOptions> markers = new ArrayList<>();
            for (int i = 0; i < trackPoints.size(); i++) {
                markers.add(new MarkerOptions().position
                        (new LatLng(trackPoints.getLatitude(i), trackPoints.getLongitude(i)))
                        .icon(BitmapDescriptorFactory.defaultMarker(240.0F)));
            }
            // The true flag asks AMap to move the camera so the markers are in view.
            map.addMarkers(markers, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            lastTrackPoint = extras.getParcelable("EXTRA_LAST_TRACK_POINT");
            trackPoints = new Tracks.TrackPointList(extras.getFloatArray("EXTRA_TRACK_POINTS_LAT"),
                    extras.getFloatArray("EXTRA_TRACK_POINTS_LNG"));
        }

        setContentView(R.layout.activity_amap_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // This needs the layout from setContentView, because the Toolbar is looked up in it.
        setActionBar(toolbar);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Telemetry.endStayTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Initialize the AMap SDK
        try {
            // The SDK is initialized before initMap fetches the map; a RemoteException is only
            // logged and the method carries on.
            MapsInitializer.initialize(this);
        } catch (RemoteException e) {
            Log.e(TAG, "remote exception");
        }

        initMap();
        if (trackPoints != null && trackPoints.size() > 0) {
            addTrackMarkers();
        }

        // This pairs with endStayTimer in onPause.
        Telemetry.startStayTimer(TAG);
    }
}
