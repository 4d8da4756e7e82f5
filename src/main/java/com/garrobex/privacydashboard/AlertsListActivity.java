package com.garrobex.privacydashboard;

import android.app.ActionBar;
import android.app.ListActivity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.content.StorageUtils;

/**
 * List of the stored alerts, newest first, with an action per row (see AlertCursorAdapter). The
 * int extra "sensor_type" carries the alert type to show: 1 accessed sensors, 2 unused
 * permissions, 3 sensitive accesses; any other value shows every alert.
 */
public class AlertsListActivity extends ListActivity {
    private static final String TAG = AlertsListActivity.class.getSimpleName();

    private AlertCursorAdapter adapter;
    private LoadAlertsTask loadTask;

    /**
     * Runs the alerts query off the UI thread and hands the cursor to the adapter.
     */
    private class LoadAlertsTask extends AsyncTask<Integer, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Integer... alertType) {
            Cursor cursor = StorageUtils.queryAlerts(getApplicationContext(), alertType[0]);
            if (cursor != null) {
                // Fills the cursor window here rather than on the UI thread.
                cursor.getCount();
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            loadTask = null;
            if (isDestroyed()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            // The adapter owns the cursor and closes the one it replaces.
            adapter.changeCursor(cursor);
            DtekUtils.setEmptyViewsVisible(AlertsListActivity.this, false);
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alerts_list);
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        int alertType = getIntent().getIntExtra("sensor_type", 0);
        DtekUtils.logDebug(TAG, "Showing alerts of type " + alertType, Log.DEBUG);

        // The adapter builds dialogs on row taps, so it needs this activity as its context.
        adapter = new AlertCursorAdapter(this, null, false, R.layout.alerts_list_element);
        setListAdapter(adapter);

        DtekUtils.setEmptyViewsVisible(this, true);
        loadTask = new LoadAlertsTask();
        loadTask.execute(alertType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Telemetry.logScreenEvent(Telemetry.AppScreenEvent.APP_ALERTS_LIST_VISIBLE, null, null, getListView(), this);
        Telemetry.startStayTimer(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Telemetry.endStayTimer();
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
