/*
 * Shows a two-tab pager of apps and sensors under a toolbar whose end-aligned action menu lists
 * the supported sensors sorted by display name; picking one opens SensorStatsActivity for that
 * sensor type. onCreate sets up the pager first, then fills the sensor menu, attaches it to the
 * toolbar and makes the toolbar the action bar, and finally wires an overlay that opens settings.
 * onResume shows that overlay only while the event logging preference is off and starts the stay
 * timer, which onPause ends, so the two calls pair up around each visible period.
 */
package com.garrobex.privacydashboard.safeguard.ui;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.PackagesFragment;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SensorStatsActivity;
import com.garrobex.privacydashboard.SensorUtils;
import com.garrobex.privacydashboard.SensorsFragment;
import com.garrobex.privacydashboard.Telemetry;
import com.garrobex.privacydashboard.settings.SettingsActivity;

import java.util.Map;
import java.util.TreeMap;

public class AdvancedSafeguardActivity extends FragmentActivity implements ActionMenuView.OnMenuItemClickListener {
    private static final String TAG = AdvancedSafeguardActivity.class.getSimpleName();
    /**
     * Also passed to telemetry when a sensor is picked, so it must be set in onCreate before any
     * menu click.
     */
    private ViewPager pager;
    private TabsPagerAdapter pagerAdapter;

    /**
     * Maps pager positions to fragments; the activity reference is used only to read tab titles
     * from its resources.
     */
    public static class TabsPagerAdapter extends FragmentPagerAdapter {
        private AdvancedSafeguardActivity activity;

        public TabsPagerAdapter(final FragmentManager fm, final AdvancedSafeguardActivity activity) {
            super(fm);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(final int position) {
            // getCount is 2, so positions 0 and 1 are the only ones asked for; each call returns a
            // new fragment, and any other position yields null.
            switch (position) {
                case 0:
                    return new PackagesFragment();
                case 1:
                    return new SensorsFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Only position 1 gets the sensor tab title; every other position, including 0, gets
            // the apps title.
            return position != 1 ? activity.getResources().getString(R.string.main_activity_apps_tab) : activity.getResources().getString(R.string.main_activity_sensor_tab);
        }
    }

    /**
     * Adds one item per sensor name and uses the sensor id as the item id, which onMenuItemClick
     * reads back as the sensor type.
     */
    private void populateMenu(final Context context, final Menu menu) {
        int[] sensorIds = SensorUtils.SUPPORTED_SENSOR_IDS;

        // Sorted by sensor name
        TreeMap<String, Integer> map = new TreeMap<>();

        for (int i = 0; i < sensorIds.length; i++) {
            int id = sensorIds[i];
            String name = SensorUtils.getSensorName(context, id);

            // Names are the keys, so two sensors with the same display name collapse to one entry
            // and the id later in SUPPORTED_SENSOR_IDS wins.
            map.put(name, id);
        }

        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            // Every item has group 0 and order 0, so items keep the order they are added in, which
            // is the TreeMap's ascending name order.
            menu.add(0, entry.getValue(), 0, entry.getKey());
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);

        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), this);
        pager = (ViewPager) findViewById(R.id.tab_pager);
        pager.setAdapter(pagerAdapter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The sensor menu lives in its own ActionMenuView, apart from the options menu inflated in
        // onCreateOptionsMenu, and this activity handles its clicks.
        ActionMenuView actionMenuView = new ActionMenuView(this);
        populateMenu(this, actionMenuView.getMenu());
        toolbar.addView(actionMenuView);
        actionMenuView.setOverflowIcon(getDrawable(R.drawable.ic_event_filter));
        actionMenuView.setLayoutParams(new Toolbar.LayoutParams(Gravity.END));
        actionMenuView.setOnMenuItemClickListener(this);
        // From here the toolbar acts as the action bar, so the up button set below shows on it.
        setActionBar(toolbar);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        pager.setCurrentItem(0);

        // Its visibility is set in onResume from the event logging preference; tapping it opens
        // SettingsActivity.
        final View disabledEventsOverlay = findViewById(R.id.text_disabled_events);
        disabledEventsOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(AdvancedSafeguardActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the menu bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The item id is the sensor id given in populateMenu, so no lookup is needed.
        int sensorId = item.getItemId();

        Intent intent = new Intent();

        intent.setComponent(new ComponentName(this, SensorStatsActivity.class));
        intent.putExtra("sensor_type", sensorId);

        startActivity(intent);
        Telemetry.logScreenEvent(Telemetry.AppScreenEvent.APP_SENSOR_DETAILS_CLICKED, null, SensorUtils.getSensorName(this, sensorId), pager, this);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // Settings activity.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the timer started in onResume.
        Telemetry.endStayTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Is event logging enabled?
        SharedPreferences prefs = DtekUtils.getPreferences(this, "com.garrobex.privacydashboard.PREFERENCES", MODE_MULTI_PROCESS);
        // When the key is absent, the bool resource decides the default.
        if (!prefs.getBoolean("event_logging_enabled", getResources().getBoolean(R.bool.eventLoggingEnabledByDefault))) {
            findViewById(R.id.text_disabled_events).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.text_disabled_events).setVisibility(View.GONE);
        }

        Telemetry.startStayTimer(TAG);
    }
}
