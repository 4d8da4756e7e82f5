package com.garrobex.privacydashboard;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.content.DashboardContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Shows notification per app settings for a selected package.
 */
public class SettingsNotificationsAppDetailsActivity extends ListActivity implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, SimpleAdapter.ViewBinder {

    static final String logTag = SettingsNotificationsAppDetailsActivity.class.getSimpleName();

    private String packageName;

    /** Database ID for the selected package **/
    Long packageId;

    /** Top switch that changes all other switches **/
    private Switch allSwitch;

    /**
     * Stores the state and Ids of all the switches on screen.
     */
    ArrayList switchStates;

    /**
     * Counts the enabled switches
     */
    int enabledCount;

    /**
     * Listener attached to the All switch.
     */
    AppSwitchListener switchListener;

    /**
     * Populate the list view with switches appropriate for the given package ID.
     * <p/>
     * Each entry represents a sensor and an associated enabled/disabled state.
     * <p/>
     * If a sensor does not have an associated enabled/disabled state then
     * an entry is created and set enabled by default.
     */
    public void populateSwitches(Loader loader, Cursor data) {
        // The loader delivers again after every write, so the states and the count start afresh.
        switchStates.clear();
        enabledCount = 0;

        // One ContentValues is reused for every insert and cleared before each one.
        ContentResolver resolver = getContentResolver();
        ContentValues v = new ContentValues();

        /*
         * Loop through all possible sensor settings and setup switches
         */
        ArrayList extractedSensorInfo = new ArrayList(SensorUtils.SUPPORTED_SENSOR_IDS.length);

        // Sort the sensors by name
        TreeMap<String, Integer> sensorsWithNames = new TreeMap<String, Integer>();

        // Keyed by display name, so the rows come out in alphabetical order. Two sensors with the
        // same name would collapse into one entry, with the later sensor kept.
        for (Integer currentSensorValue : SensorUtils.SUPPORTED_SENSOR_IDS) {
            sensorsWithNames.put(SensorUtils.getSensorName(
                    SettingsNotificationsAppDetailsActivity.this,
                    currentSensorValue), currentSensorValue);
        }

        for (Map.Entry<String, Integer> currentSensorEntry : sensorsWithNames.entrySet()) {
            // Becomes true when the cursor holds a stored row for this sensor, which skips the
            // default insert below.
            boolean foundDefault = false;
            Map<String, Object> extractedData = new HashMap<String, Object>();
            SwitchState switchState = new SwitchState();
            extractedData.put("text", currentSensorEntry.getKey());
            extractedData.put("image", SensorUtils.getSensorIconRes(currentSensorEntry.getValue()));
            switchState.enabled = true;
            switchState.sensor = currentSensorEntry.getValue();
            /*
             * If existing settings for this sensor are set then load them into the switch.
             */
            if (data != null && data.moveToFirst()) {
                // The whole cursor is rescanned for every sensor. If a sensor has several rows,
                // the last matching row decides the state.
                do {
                    if (currentSensorEntry.getValue() == data.getInt(0)) {  // Column 0 is notfSettings_sensor.
                        // Any stored value other than 1 reads as disabled.
                        switchState.enabled = (data.getInt(1) == 1); // Column 1 contains the enabled/disabled value which is interpreted as a boolean.
                        foundDefault = true;
                    }
                } while (data.moveToNext());
            }
            if (switchState.enabled) {
                // Counts sensors enabled at load time; the All switch state is derived from this
                // count.
                enabledCount++;
            }
            extractedData.put("switch", switchState);
            extractedSensorInfo.add(extractedData);
            switchStates.add(switchState);

            /*
             * Set the default enabled setting for the sensor
             */
            if (!foundDefault) {
                // Missing rows are stored as enabled, so every sensor has a row for
                // onCheckedChanged to update later.
                v.clear();
                v.put("notfSettings_packageId", packageId);
                v.put("notfSettings_sensor", switchState.sensor);
                v.put("notfSettings_enabled", switchState.enabled);
                resolver.insert(DashboardContract.NotfSettings.uri, v);
            }
        }

                /*
                 * List for mapping from columns to view element to populate
                 */
        String[] rowKeys = {"text", "switch", "image"};
        // Keys map in order to name, item_switch and item_icon. The switch entry is bound by
        // setViewValue.
        SimpleAdapter notificationListAdapter = new SimpleAdapter(this, extractedSensorInfo,
                R.layout.settings_notifications_app_details_element, rowKeys,
                new int[]{R.id.name, R.id.item_switch, R.id.item_icon});
        notificationListAdapter.setViewBinder(this);

        // The All switch is set from the count while its listener is detached, so setting it here
        // does not fire that listener.
        setListAdapter(notificationListAdapter);

        // Set the All switch to the correct enabled or disabled state.
        // If there is not a single checked switch, then the All switch will be set to disabled.
        allSwitch.setOnCheckedChangeListener(null);
        allSwitch.setChecked(enabledCount != 0);

        // Attach the OnCheckedChangeListener
        allSwitch.setOnCheckedChangeListener(switchListener);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ContentResolver resolver = getContentResolver();
        // The tag is set in setViewValue, so every bound row switch carries its own SwitchState.
        SwitchState switchState = (SwitchState) buttonView.getTag();
        switchState.enabled = isChecked;
        DtekUtils.logDebug(logTag, "Checked status changed " +
                "package_id,sensor,isChecked={" + packageId + "," + switchState.sensor + "," + isChecked + "}", Log.DEBUG);
        ContentValues v = new ContentValues();
        v.put("notfSettings_enabled", isChecked);
        // Updates only the row for this package and sensor. Because missing rows were inserted at
        // load time, the row is expected to exist.
        resolver.update(DashboardContract.NotfSettings.uri, v,
                "notfSettings_packageId" + "=? AND " +
                        "notfSettings_sensor" + "=?",
                new String[]{Long.toString(packageId), Integer.toString(switchState.sensor)});

        if (isChecked) {
            enabledCount++;
        } else {
            enabledCount--;
        }
        // Clamps the count to the range 0 to the number of switches, so repeated or stray
        // callbacks cannot push it outside.
        if (enabledCount < 0) {
            enabledCount = 0;
        } else if (enabledCount > switchStates.size()) {
            enabledCount = switchStates.size();
        }
        // The listener is detached around setChecked, so syncing the All switch does not run
        // AppSwitchListener.
        if (!allSwitch.isChecked() && enabledCount != 0) {
            // The All switch was unchecked and at least one switch is checked.
            // So set the All switch as checked.
            allSwitch.setOnCheckedChangeListener(null);
            allSwitch.setChecked(true);
            allSwitch.setOnCheckedChangeListener(switchListener);

        } else if (allSwitch.isChecked() && enabledCount == 0) {
            // No switch is checked any more, so uncheck the All switch.
            allSwitch.setOnCheckedChangeListener(null);
            allSwitch.setChecked(false);
            allSwitch.setOnCheckedChangeListener(switchListener);
        }
        Telemetry.logNotificationChange(packageName,
                SensorUtils.getSensorName(SettingsNotificationsAppDetailsActivity.this, switchState.sensor),
                String.valueOf(isChecked));
    }

    @Override
    public void onClick(View v) {
        // Tapping the app header toggles the All switch, and its attached listener fires.
        allSwitch.setChecked(!allSwitch.isChecked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_notifications_app_details);
        setActionBar((Toolbar) findViewById(R.id.toolbar));

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        /*
         * Get the package name from the Intent
         */
        Intent intent = getIntent();
        this.packageName = intent.getStringExtra("SettingsNotificationsAppDetailsActivity.extra.PACKAGE_NAME");
        // A missing id defaults to -1, which the check below rejects.
        packageId = intent.getLongExtra("SettingsNotificationsAppDetailsActivity.extra.PACKAGE_ID", -1);

        /*
         * If we don't have a package name or a package ID then we cannot continue.
         */
        if (TextUtils.isEmpty(this.packageName) || packageId < 0) {
            DtekUtils.logError(logTag, "Empty extra arguments", new IllegalArgumentException("Empty arguments."));
            // After finish, the rest of setup is skipped and allSwitch and switchStates stay
            // unset.
            finish();
        } else {
            PackageManager pm = getPackageManager();
            // If the app is not installed, the label falls back to the package name and the icon
            // to emptyappicon.
            CharSequence packageFriendlyName = this.packageName;
            Drawable packageIcon = null;
            try {
                ApplicationInfo info = pm.getApplicationInfo(this.packageName, 0);
                packageIcon = pm.getApplicationIcon(info);
                packageFriendlyName = pm.getApplicationLabel(info);
            } catch (PackageManager.NameNotFoundException e) {
                DtekUtils.logDebug(logTag, "App info not found for package: " + this.packageName, Log.DEBUG);
            }

            ImageView appIconView = (ImageView) findViewById(R.id.app_icon);
            if (packageIcon != null) {
                appIconView.setImageDrawable(packageIcon);
            } else {
                appIconView.setImageResource(R.drawable.emptyappicon);
            }

            ((TextView) findViewById(R.id.app_name)).setText(packageFriendlyName);

            findViewById(R.id.app_info).setOnClickListener(this);
            findViewById(R.id.title_description).setOnClickListener(this);

            DtekUtils.logDebug(logTag, "Arguments package_id,mPackageName = {" + packageId + "," + this.packageName + "}", Log.DEBUG);

            // The count and state list start empty; populateSwitches fills them.
            enabledCount = 0;
            switchStates = new ArrayList();
            switchListener = new AppSwitchListener(this);
            allSwitch = (Switch) findViewById(R.id.all_switch);
            // restartLoader discards any earlier loader with id 0, so the query uses this screen's
            // packageId.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Selects only this package's rows, ordered by sensor.
        return new CursorLoader(this, DashboardContract.NotfSettings.uri,
                new String[]{"notfSettings_sensor", "notfSettings_enabled"}, "notfSettings_packageId" + "=?",
                new String[]{packageId.toString()},
                "notfSettings_sensor");
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Switch theSwitch = (Switch) v.findViewById(R.id.item_switch);
        // Toggling the row's switch fires onCheckedChanged through the listener attached in
        // setViewValue.
        theSwitch.setChecked(!theSwitch.isChecked());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        populateSwitches(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Do nothing
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        if (view.getId() == R.id.item_switch) {
            Switch theSwitch = (Switch) view;
            SwitchState switchState = (SwitchState) data;
            // The listener is detached first, so binding a recycled view sets its state without
            // writing to the database or changing the count.
            theSwitch.setOnCheckedChangeListener(null);
            theSwitch.setChecked(switchState.enabled);
            theSwitch.setTag(switchState);
            theSwitch.setOnCheckedChangeListener(this);
            return true;
        }

        // Returning false lets SimpleAdapter bind the text and image entries itself.
        return false;
    }
}
