package com.garrobex.privacydashboard;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.content.DashboardContract;

/**
 * This activity shows the list of apps and allows the user to adjust
 * notification settings per app.
 */
public class SettingsNotificationsActivity extends ListActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Tag string is the simple class name.
     */
    static final String logTag = SettingsNotificationsActivity.class.getSimpleName();

    private AppNotificationsAdapter adapter;

    private View resetAllButton;

    /**
     * Swaps out the cursor in the adapter to display the new data.
     */
    public void swapCursor(Loader loader, Cursor data) {
        // Replaces the adapter's cursor with the loaded one. A null data argument empties the
        // list.
        adapter.swapCursor(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_notifications);
        setActionBar((Toolbar) findViewById(R.id.toolbar));

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        resetAllButton = findViewById(R.id.reset_all);
        resetAllButton.setOnClickListener(new ResetAllClickListener(this));

        /*
         * Create the adapter with an empty cursor, the data will be set after
         * loading of data from the database is complete.
         */
        adapter = new AppNotificationsAdapter(this, null, false,
                R.layout.settings_notifications_sensor_list_element, false);
        // The adapter starts with no cursor, so the list is empty until onLoadFinished swaps in
        // data.
        setListAdapter(adapter);

        // initLoader reuses an existing loader with id 0, so a recreated activity gets the data
        // already loaded instead of querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; only one loader is used here.
        return new CursorLoader(this, DashboardContract.PackageNotfOverview.uri,
                AppNotificationsAdapter.AppListQuery.PROJECTION, null, null, null);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        /*
         * Get the id and packagename associated with that cursor row and start the new activity.
         */
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        // Column 0 is read as the package id and column 1 as the package name, so the loader's
        // projection must keep that order.
        long packageId = cursor.getLong(0);
        String packageName = cursor.getString(1);

        Intent i = new Intent (this, SettingsNotificationsAppDetailsActivity.class);
        // These extra keys must match the ones read in
        // SettingsNotificationsAppDetailsActivity.onCreate, or that screen finishes at once.
        i.putExtra("SettingsNotificationsAppDetailsActivity.extra.PACKAGE_ID", packageId);
        i.putExtra("SettingsNotificationsAppDetailsActivity.extra.PACKAGE_NAME", packageName);
        startActivity(i);

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

        /*
         * The loader has reset its cursor.  Setting the adapter's cursor to null
         * ensures that we don't do anything to the data from the old cursor.
         */
        adapter.swapCursor(null);
    }
}
