/*
 * Lists the stored events of one sensor and one package. onCreate reads both from the intent
 * extras, and onCreateLoader then uses them as the query's arguments. The adapter starts empty;
 * the loader hands it the cursor once loaded, and a reset empties the list again. Up in the
 * toolbar behaves like Back.
 */
package com.garrobex.privacydashboard.test;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SensorUtils;
import com.garrobex.privacydashboard.content.DashboardContract;

/**
 * Raw list of the stored events of one sensor and package, oldest first, as the usage tracker
 * reads them. Opened by a double tap on the usage tracker's timeline with the extras
 * "sensor_type" (int) and "package" (String).
 */
public class UsageListActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = UsageListActivity.class.getSimpleName();

    private UsageTrackerAdapter adapter;
    /**
     * Location is also the fallback when the intent carries no sensor_type extra.
     */
    private int sensorType = SensorUtils.SENSOR_LOCATION_ID;
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_usage_list);
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        sensorType = getIntent().getIntExtra("sensor_type", SensorUtils.SENSOR_LOCATION_ID);
        packageName = getIntent().getStringExtra("package");
        DtekUtils.logDebug(TAG, "Listing events of sensor " + sensorType + " for " + packageName, Log.DEBUG);

        adapter = new UsageTrackerAdapter(this, null, false, R.layout.usage_tracker_list_element);
        setListAdapter(adapter);

        // Started only after sensorType and packageName are set, because onCreateLoader reads
        // them.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Same rows as the usage tracker's timeline: this sensor and package, oldest first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both values are bound to the ? placeholders rather than joined into the selection text;
        // the sensor id is passed in its decimal string form.
        return new CursorLoader(this, DashboardContract.EventsData.uri,
                UsageTrackerAdapter.EventColumns.PROJECTION,
                "eventsData_sensor=? AND eventsData_packageName=?",
                new String[] {
                        String.valueOf(sensorType),
                        packageName
                },
                "eventsData_time ASC ");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor, so the old one is swapped out, not closed.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up simply closes this screen like Back, returning to whatever opened it.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
