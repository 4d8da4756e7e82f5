package com.garrobex.privacydashboard;

import android.app.ActionBar;
import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * Activity displays a map of a given location using the Google Maps API.
 */
public class MapViewActivity extends Activity implements OnMapReadyCallback {

    // Estimated number of meters per degree of latitude
    public static final Integer METERS_PER_DEGREE = 111200;

    // Minimum span of bounded map in meters
    public static final Integer MIN_SPAN_METERS = 100;

    // Bound padding in pixels
    public static final Integer MAP_PADDING = 100;

    // Map default zoom
    public static final Integer DEFAULT_ZOOM = 17;

    /**
     * Must be non-null for the map to show anything. Without it, neither branch has a position to
     * fall back on.
     */
    private Location lastTrackPoint;
    /**
     * Each element is cast to LatLng below, so any other element type throws ClassCastException.
     */
    private List trackPoints;

    /**
     * Called once the map is available. Adds markers for the track points and
     * positions the camera so that they are visible.
     */
    @SuppressWarnings("ResourceType")
    @Override
    public void onMapReady(GoogleMap map) {
        // With no last track point nothing is drawn, not even the track markers.
        if (lastTrackPoint != null && map != null) {
            if (map.getUiSettings() != null) {
                map.getUiSettings().d(false);
                map.getUiSettings().c(false);
            }
            LatLng latLng;
            LatLngBounds bounds = null;
            double mapSpan = 0;

            // Bounds are built only from two or more points. With zero or one point, bounds stay
            // null and the map centres on the last point.
            if (trackPoints != null && trackPoints.size() > 1) {

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // Add markers for each trackPoint
                MarkerOptions trackPointMarkerOptions;
                for (final Object trackPoint : trackPoints) {

                    latLng = (LatLng) trackPoint;

                    trackPointMarkerOptions = new MarkerOptions();
                    trackPointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_overlay_dot));
                    trackPointMarkerOptions.anchor(0.5f, 0.5f);
                    trackPointMarkerOptions.position(latLng);
                    map.addMarker(trackPointMarkerOptions);

                    // Include the LatLng object for each trackPoints to build a bound
                    builder.include(latLng);
                }

                bounds = builder.build();
                // Span is the larger difference in degrees, of latitude or longitude, between the
                // two corners of the bounds. At 111200 meters per degree, 0.001 gives 111.2 m,
                // which is above the 100 m minimum, so the bounds are used. 0.0008 gives about
                // 89 m, so the map centres at the default zoom instead.
                mapSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                        bounds.northeast.longitude - bounds.southwest.longitude);
            }

            // Show all trackpoints
            if (bounds != null && (mapSpan * METERS_PER_DEGREE) > MIN_SPAN_METERS) {
                // Width and height come from the container as it is currently laid out. They bound
                // the area the padded bounds must fit.
                LinearLayout mapLayout = (LinearLayout) findViewById(R.id.map_container);

                // Move map to a position where all waypoints are included
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapLayout.getWidth(),
                        mapLayout.getHeight(), MAP_PADDING));

            } else {
                // Center map on current location
                map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(lastTrackPoint.getLatitude(),
                        lastTrackPoint.getLongitude()), DEFAULT_ZOOM)));
            }

            // Overlay last track point
            MarkerOptions lastTrackPointMarkerOptions = new MarkerOptions();
            // The last point's marker is added after the track markers and both camera branches,
            // so it is always the final marker added.
            lastTrackPointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_overlay));
            lastTrackPointMarkerOptions.anchor(0.5f, 0.5f);
            lastTrackPointMarkerOptions.position(new LatLng(lastTrackPoint.getLatitude(), lastTrackPoint.getLongitude()));

            map.addMarker(lastTrackPointMarkerOptions);
        }
    }

    /**
     * Handle when activity is being created
     *
     * @param savedInstanceState
     *          Saved state for the activity after rebuilding
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get extras and populate parameters if set
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Keys must match the extras the caller put. If the extras are missing, both fields
            // stay null and the map callback draws nothing.
            lastTrackPoint = extras.getParcelable("EXTRA_LAST_TRACK_POINT");
            trackPoints = (List) extras.getSerializable("EXTRA_TRACK_POINTS");
        }

        setContentView(R.layout.activity_map_view);

        // The toolbar must exist in the layout just set, so this comes after setContentView.
        setActionBar((Toolbar) findViewById(R.id.toolbar));

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Request the map from the fragment, with this activity as callback
        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with startStayTimer in onResume, so only the time the map is in the foreground is
        // counted.
        Telemetry.endStayTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        Telemetry.startStayTimer(getClass().getSimpleName());
    }
}
