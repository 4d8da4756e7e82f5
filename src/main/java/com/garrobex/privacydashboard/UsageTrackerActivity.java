/*
 * Shows the recorded events of one sensor for one package as a scrollable timeline plus a
 * horizontal pager with one page per event group, next to controls for the package's trust level
 * and the sensor's sensitivity. A CursorLoader queries the events, onLoadFinished hands the cursor
 * to onCursorLoaded, and a background LoadEventsTask parses it into a fresh EventTimeline that
 * refreshTimeline then pushes into both the TimelineView and the pager adapter. Timeline taps,
 * pager swipes and the previous and next buttons keep both views on the same group index, and
 * updateNavButtons and updatePlaceholder recompute button and visibility state from that index.
 * The sensor and package come from the launching intent, the saved instance state or onNewIntent,
 * while a change of event filter restarts the activity with a new "events_filter" extra. A
 * receiver registered from onResume to onPause closes the screen when the package is uninstalled.
 */
package com.garrobex.privacydashboard;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.garrobex.callout.CalloutBuilder;
import com.garrobex.callout.CalloutOverlay;
import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.permissions.PackagePermissions;
import com.garrobex.privacydashboard.permissions.PermissionHelper;
import com.garrobex.privacydashboard.test.UsageListActivity;
import com.garrobex.privacydashboard.widgets.EventTimeline;
import com.garrobex.privacydashboard.widgets.PackageTrustSpinner;
import com.garrobex.privacydashboard.widgets.SensitivePermissionSpinner;
import com.garrobex.privacydashboard.widgets.TimelineView;

/**
 * Displays per-app sensor usage information.
 */
public class UsageTrackerActivity extends FragmentActivity
        implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener, View.OnClickListener,
                AdapterView.OnItemSelectedListener, UsageTrackerDataFragment.Callback,
                TimelineView.DoubleTapListener, TimelineView.TimelineDataListener {
    /**
     * Log tag, also passed as the screen name when the stay timer starts in onResume.
     */
    private static final String TAG = "UsageTrackerActivity";

    /**
     * Sensor being shown; the location sensor is used when the intent carries no "sensor_type"
     * extra, and the value is saved with the instance state.
     */
    private int sensorType = SensorUtils.SENSOR_LOCATION_ID;
    /**
     * Package whose events are shown; it is a selection argument of the loader query, so changing
     * it needs a loader restart, as onNewIntent does.
     */
    private String packageName = null;
    /**
     * Database id of the package, -1 until onCreate queries it; passed to the pager adapter and
     * the trust spinner.
     */
    private long packageId = -1;
    /**
     * True while the activity is rebuilt from saved state, so refreshTimeline shows restoredPage
     * instead of the newest group; onPause clears it.
     */
    private boolean restoring = false;
    /**
     * Pager position read in onRestoreInstanceState from the "page" key that onSaveInstanceState
     * writes.
     */
    private int restoredPage = 0;
    /**
     * True only when the sensor's stored sensitivity is 1 and the package's stored trust is not 1;
     * it picks the sensitive filter list and is passed to the timeline.
     */
    private boolean sensitiveSensor = false;

    private TimelineView timeline;
    private ViewPager pager;
    private UsageTrackerAdapter pagerAdapter;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private BroadcastReceiver packageRemovedReceiver;
    /**
     * Set before each loader start so the next finished parse jumps to the newest group; the first
     * refresh after it clears it, so later reloads keep the current page.
     */
    private boolean needsReload = false;
    /**
     * Parsed events; each non-empty cursor gets a new instance, and onLoaderReset sets it to null,
     * which updateNavButtons and updatePlaceholder treat as no data.
     */
    private EventTimeline timelineData;
    /**
     * Latest cursor from the loader, and also the lock object that LoadEventsTask holds while it
     * reads.
     */
    private Cursor cursor;
    /**
     * Parse task that is running, or null when none is.
     */
    private AsyncTask loadTask;

    /**
     * Parses a cursor into timelineData off the main thread, then refreshes the timeline and pager
     * on the main thread once it is done.
     */
    private class LoadEventsTask extends AsyncTask<Cursor, Integer, Void> {
        @Override
        protected Void doInBackground(Cursor... cursors) {
            // With no cursor argument there is nothing to parse, and onPostExecute still refreshes
            // with the current timelineData.
            if (cursors.length <= 0) return null;
            Cursor eventsCursor = cursors[0];
            // The filter comes from the launching intent and defaults to 0. A filter change
            // restarts the activity, so the value is fixed for the life of this task. The cursor
            // is held while it is read, and a cancelled task reads nothing, so the loader can close
            // it once onCursorLoaded or onLoaderReset has waited for the hold.
            synchronized (eventsCursor) {
                if (!isCancelled()) {
                    timelineData.loadEvents(eventsCursor, getIntent().getIntExtra("events_filter", 0));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A width of 0 or less means the timeline has not been laid out yet, so the refresh
            // waits for the first global layout; otherwise it runs at once.
            if (timeline.getWidth() <= 0) {
                // Make sure the view has gone through a measure pass before updating
                // Create an observer that'll send updates when the view is drawn
                timeline.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Remove observer
                                timeline.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                // needsReload is read when the layout happens, not when the task
                                // ended, and it is cleared after this one refresh.
                                refreshTimeline(needsReload);
                                needsReload = false;
                            }
                        });
            } else {
                // Same refresh as the deferred path, used when the timeline already has a size.
                refreshTimeline(needsReload);
                needsReload = false;
            }
            // Clearing the reference lets onCursorLoaded and onDestroy tell that no task is running.
            loadTask = null;
        }
    } // class LoadEventsTask

    /**
     * Shows the data and, when startAtRight is set, jumps to the last event group (one pager page
     * per group). The query sorts by time ascending, so the last group is the newest. While
     * restoring, the page saved with the instance state is shown instead. If the filter leaves no
     * events, count is 0 and position -1
     * is used, which shows the placeholder and disables both nav buttons.
     */
    private void refreshTimeline(boolean startAtRight) {
        timeline.setData(timelineData);
        pagerAdapter.updateData(sensorType, packageId, timelineData, cursor, this);
        if (startAtRight) {
            // count is the number of groups, one per pager page, so with 7 groups and no restore
            // the newest page is index 6.
            int count = timelineData.groups.size();
            // While restoring, the pager has dropped the page it saved while it had no data, so
            // the saved page is set here, within the groups there are now.
            int page = restoring ? Math.min(restoredPage, count - 1) : count - 1;
            // With 7 groups and restoredPage 9, Math.min gives 6; with restoredPage 2 it stays 2;
            // with 0 groups page is -1. When startAtRight is false, the pager position and buttons
            // are left as they are.
            timeline.scrollToEvent(page);
            pager.setCurrentItem(page, false);
            updatePlaceholder(page);
            updateNavButtons(page);
        }
    }

    /**
     * With 5 event groups, "next" is enabled for positions 0 to 3 and "previous" for positions 1 to 4.
     * Without data both stay disabled.
     */
    private void updateNavButtons(int position) {
        // groups.size() - 1 is the last index, so the last page cannot go further right, and
        // position -1 from an empty timeline fails position >= 0.
        nextButton.setEnabled((timelineData != null)
                && position >= 0
                && position < timelineData.groups.size() - 1);
        previousButton.setEnabled((timelineData != null) && position > 0);
    }

    /**
     * Switches between the event pager and the empty placeholder for a pager position; -1 or
     * missing data shows the placeholder. The placeholder arrows are disabled and the sensor card
     * made visible in every case.
     */
    private void updatePlaceholder(int position) {
        View pagerContainer = findViewById(R.id.eventPagerContainer);
        View placeholder = findViewById(R.id.noEventPlaceholder);
        View sensorCard = findViewById(R.id.sensorCard);
        ImageButton leftArrow = (ImageButton) findViewById(R.id.noEventLeftArrow);
        ImageButton rightArrow = (ImageButton) findViewById(R.id.noEventRightArrow);

        leftArrow.setEnabled(false);
        rightArrow.setEnabled(false);
        sensorCard.setVisibility(View.VISIBLE);

        // Null data or a negative position, such as the -1 from an empty timeline or
        // onLoaderReset, hides the pager container.
        if (timelineData == null || position < 0) {
            pagerContainer.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);
        } else {
            pagerContainer.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the package in the package manager and logs an error if it is not installed; the
     * title is set to the fixed usage tracker string whatever the lookup returns.
     */
    private void loadPackageInfo() {
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            pm.getApplicationLabel(appInfo);
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                // System package
            } else {
                // User-installed package
            }
        } catch (PackageManager.NameNotFoundException e) {
            DtekUtils.logError(TAG, "Package name not found", e);
        }
        setTitle(R.string.usage_tracker_activity_title);
    }

    /**
     * Broadcasts that the events of this sensor and package have been viewed.
     */
    private void sendViewSensorIntent() {
        // Receivers match on these exact action and extra strings; the package id is looked up by
        // name at send time, which happens on every onResume.
        Intent i = new Intent();
        i.setAction("com.garrobex.privacydashboard.NotificationManager.ACTION_VIEW");
        i.putExtra("com.garrobex.privacydashboard.NotificationManager.EXTRA_PACKAGE_NAME", packageName);
        i.putExtra("com.garrobex.privacydashboard.NotificationManager.EXTRA_PACKAGE_ID",
                StorageUtils.getPackageIdByName(this, packageName));
        i.putExtra("com.garrobex.privacydashboard.NotificationManager.EXTRA_SENSOR_ID", sensorType);
        sendBroadcast(i);
    }

    @Override // ViewPager.OnPageChangeListener
    public void onPageScrollStateChanged(int state) { }

    @Override // ViewPager.OnPageChangeListener
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * A null or empty cursor is ignored, and the previous timeline stays on screen. Any task still
     * parsing an older cursor is cancelled, and waited for while it reads that cursor, which the
     * loader closes on return, before a new one starts on a fresh EventTimeline.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        if (cursor == null || cursor.getCount() <= 0) return;
        // The old cursor is kept only so its lock can be waited on below.
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        timelineData = new EventTimeline(this);

        if (loadTask != null) {
            loadTask.cancel(true);
            // Taking the old cursor's monitor and releasing it at once is the wait: it blocks the
            // main thread until a running task leaves its synchronized read, which cancel(true)
            // alone does not ensure.
            synchronized (oldCursor) { }
        }
        // execute uses AsyncTask's default serial executor; the task is stored so the next load,
        // onLoaderReset or onDestroy can cancel it.
        loadTask = new LoadEventsTask().execute(cursor);
    }

    @Override // UsageTrackerDataFragment.Callback
    public void onUserVisible() {
    }

    /**
     * Called by the timeline when its data changes; the pager gets that timeline together with the
     * current cursor, and the buttons are recomputed for the page already shown.
     */
    @Override // TimelineView.TimelineDataListener
    public void onDataChanged(EventTimeline timeline) {
        pagerAdapter.updateData(sensorType, packageId, timeline, cursor, this);
        updateNavButtons(pager.getCurrentItem());
    }

    /**
     * A swipe scrolls the timeline to the same group, the counterpart of onTimelineItemSelected,
     * and refreshes the buttons.
     */
    @Override
    public void onPageSelected(int position) {
        timeline.scrollToEvent(position);
        updateNavButtons(position);
    }

    @Override
    public void onTimelineItemSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) return;

        //Update the pager data only if the selection has changed
        if (position != pager.getCurrentItem()) {
            // setCurrentItem with a new index makes ViewPager call onPageSelected, which scrolls
            // the timeline and updates the buttons.
            pager.setCurrentItem(position);
            // The new page's fragment or its view may not exist yet, hence the null checks; when
            // both exist, a focus event on page_data lets accessibility services announce the
            // group now shown.
            UsageTrackerDataFragment fragment = pagerAdapter.getFragment(pager.getCurrentItem());
            if (fragment != null) {
                View itemView = fragment.getView();
                if (itemView != null) {
                    View pageData = itemView.findViewById(R.id.page_data);

                    if (pageData != null) {
                        pageData.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The arrow buttons page the pager with arrowScroll, and the resulting page change keeps
        // the timeline in step through onPageSelected.
        switch (v.getId()) {
            case R.id.previousItem:
                pager.arrowScroll(View.FOCUS_LEFT);
                break;
            case R.id.nextItem:
                pager.arrowScroll(View.FOCUS_RIGHT);
                break;
            case R.id.permissionButton:
                // The click is logged first, then the permission settings for this package and
                // sensor are opened.
                Telemetry.logScreenEvent(
                        Telemetry.AppScreenEvent.USAGE_TRACKER_PERMISSION_CLICKED,
                        packageName,
                        Telemetry.getEnglishString(getApplicationContext(), sensorType),
                                v, this);
                PermissionHelper.openPermissionSettings(this, packageName, sensorType);
                break;
            case R.id.appInfoButton:
                // Opens the system app details screen, which takes the package as a "package:" URI
                // built from packageName.
                final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                final Uri data = Uri.parse("package:" + packageName);
                intent.setData(data);
                startActivity(intent);

                Telemetry.logScreenEvent(Telemetry.AppScreenEvent.USAGE_TRACKER_INFO_CLICKED,
                        packageName,
                        Telemetry.getEnglishString(getApplicationContext(), sensorType),
                                v, this);
                break;
        }
    }

    @Override // LoaderCallbacks
    public void onLoaderReset(Loader loader) {
        // The loader is about to drop its cursor, so a running parse is cancelled and waited on
        // through the same lock as in onCursorLoaded before the views are cleared.
        if (loadTask != null) {
            loadTask.cancel(true);
            synchronized (cursor) { }
        }
        timeline.setData(null);
        timelineData = null;
        // The adapter is reset with sensor 0, package id -1 and no data, and position -1 shows the
        // placeholder.
        pagerAdapter.updateData(0, -1, null, null, this);
        updatePlaceholder(-1);
    }

    @Override // LoaderCallbacks
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks interface passes an Object; onCreateLoader returns a
        // CursorLoader, so the data arrives as a Cursor.
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TextView status;

        super.onCreate(savedInstanceState);

        // The layout and toolbar are set first because every findViewById below depends on them.
        setContentView(R.layout.activity_usage_tracker);
        setActionBar((Toolbar)findViewById(R.id.toolbar));
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        /*
         * Get a reference to the Timeline widget
         */
        timeline = (TimelineView) findViewById(R.id.timeline);
        timeline.setOnItemsSelectedListener(this);
        timeline.setDoubleTapListener(this);

        // Default zoom level
        timeline.setZoomLevel(4500000L);

        /*
         * Get sensor type and package name
         */
        if (!restoring) {
            Intent intent = getIntent();
            if (intent != null) {
                // Missing extras fall back to the location sensor and a null package name.
                sensorType = intent.getIntExtra("sensor_type", SensorUtils.SENSOR_LOCATION_ID);
                packageName = intent.getStringExtra("package");
                // This local variable shadows the packageId field, which is set further down
                // through queryPackageId instead.
                long packageId = StorageUtils.getPackageIdByName(this, packageName);
                // Sensitivity 1 marks the sensor sensitive and trust 1 marks the package trusted,
                // so only a sensitive sensor paired with an untrusted package sets
                // sensitiveSensor.
                sensitiveSensor = (StorageUtils.getSensorSensitivity(this, sensorType) == 1
                                && StorageUtils.getPackageTrusted(this, packageId) != 1);
                timeline.setSensitivity(sensitiveSensor);

                status = (TextView) findViewById(R.id.sensor_status);
                String packageLabel = DtekUtils.getAppLabel(getPackageManager(), packageName);
                long id = StorageUtils.queryPackageId(getApplicationContext(), packageName);
                long time = StorageUtils.getLatestEventTime(
                        getApplicationContext(), id, sensorType) ;
                // use the current system time to get duration between now and the latest stored
                // event
                long duration = System.currentTimeMillis() - time;
                // A latest event time later than the current clock would make the duration
                // negative, so it is clamped to 0.
                if (duration < 0) {
                    duration = 0;
                }
                // If there are no events for this sensor in the last 2 weeks and the event filter
                // is showing all events.
                if (intent.getIntExtra("events_filter", 0) == 0
                        &&
                        (duration > 14 * DateUtils.DAY_IN_MILLIS)) {
                    // With filter 0 and a duration of 20.5 days, the integer division gives "20",
                    // so partial days are dropped; 14 days or less, or any other filter, gives the
                    // short text instead.
                    status.setText(getResources().getString(
                            R.string.usage_tracker_activity_sensor_no_event_desc_with_days,
                            packageLabel, Long.toString(duration / DateUtils.DAY_IN_MILLIS),
                            SensorUtils.getSensorName(this, sensorType))
                    );
                } else {
                    status.setText(R.string.usage_tracker_activity_sensor_no_event_short_desc);
                }
            }
        }

        // Set for every start after the intent has been read, and then used by both spinners and
        // the pager adapter below.
        packageId = StorageUtils.queryPackageId(getApplicationContext(), packageName);

        /** Setup drop down menu for package trust level **/
        PackageTrustSpinner trustSpinner = (PackageTrustSpinner) this.findViewById(R.id.package_trust_spinner);
        // The spinner is positioned from the stored trust value before the listener is attached;
        // onItemSelected calls resetPackageTrustPos first and stores nothing when it returns true.
        trustSpinner.setPackageTrustPos(StorageUtils.getPackageTrusted(getApplicationContext(), packageId), trustSpinner);
        trustSpinner.setOnItemSelectedListener(this);
        trustSpinner.setPackageId(packageId, trustSpinner);

        /** Setup drop down menu for sensitive permission sensitivity **/
        SensitivePermissionSpinner sensitiveSpinner = (SensitivePermissionSpinner) this.findViewById(R.id.sensitive_permission_spinner);
        // The sensitive spinner is positioned from the stored sensitivity and given its sensor id
        // before its listener is attached.
        sensitiveSpinner.setSensitivePermissionPos(StorageUtils.getSensorSensitivity(getApplicationContext(), sensorType), sensitiveSpinner);
        sensitiveSpinner.setSensorId(sensorType, sensitiveSpinner);
        sensitiveSpinner.setOnItemSelectedListener(this);

        /*
         * Create a collection pager adapter that returns a fragment
         * for each horizontal scroll position
         */
        pagerAdapter = new UsageTrackerAdapter(getSupportFragmentManager(),
                sensorType, packageId, timelineData, cursor, this);

        /*
         * Set up the ViewPager object with
         * the pager adapter
         */
        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter starts with null timeline data and cursor; the first finished parse fills it
        // through refreshTimeline.
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        /*
         * Set up previous and next item buttons
         */
        previousButton = (ImageButton) findViewById(R.id.previousItem);
        previousButton.setOnClickListener(this);

        nextButton = (ImageButton) findViewById(R.id.nextItem);
        nextButton.setOnClickListener(this);

        /*
         * Change UI elements based on sensorType.
         */
        TextView tv = (TextView) findViewById(R.id.sensor_name);
        // The sensor name and icon come from the sensor id alone.
        tv.setText(SensorUtils.getSensorName(this, sensorType));
        ImageView icon = (ImageView) findViewById(R.id.sensor_icon);
        icon.setImageResource(SensorUtils.getSensorIconRes(sensorType));

        /*
         * Set up the application name and icon
         */
        PackageManager pkgMan = getPackageManager();
        ApplicationInfo appInfo;
        Drawable appIcon = null;
        CharSequence appLabel = null;
        try {
            // If the package is not found, icon and label stay null, so the icon falls back to the
            // empty app drawable and the name to the raw package name.
            appInfo = pkgMan.getApplicationInfo(packageName, 0);
            appIcon = pkgMan.getApplicationIcon(appInfo);
            appLabel = pkgMan.getApplicationLabel(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            DtekUtils.logDebug(TAG, "App info not found for package: " + packageName, Log.DEBUG);
        }

        ImageView statsListIcon = (ImageView) findViewById(R.id.stats_list_icon);
        if (statsListIcon != null) {
            statsListIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (appIcon != null) {
                statsListIcon.setImageDrawable(appIcon);
            } else {
                statsListIcon.setImageResource(R.drawable.emptyappicon);
            }
        }

        TextView nameTv = (TextView) findViewById(R.id.name);
        if (nameTv != null) {
            nameTv.setText((appLabel == null) ? packageName : appLabel);
        }

        /*
         * Start loading the requested sensor events
         */
        needsReload = true;
        // needsReload was set just before, so the first parse jumps to the newest group;
        // initLoader reuses a loader with id 0 if the LoaderManager still holds one, and otherwise
        // calls onCreateLoader.
        getLoaderManager().initLoader(0, null, this);

        loadPackageInfo(); // update the title

        // Closes the screen when this package is removed, but a removal with EXTRA_REPLACING true
        // belongs to an update and is ignored; it only receives broadcasts between onResume and
        // onPause.
        packageRemovedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent != null) {
                    final String action = intent.getAction();
                    if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                        Uri data = intent.getData();
                        if (data != null) {
                            final String ssp = data.getSchemeSpecificPart();
                            // The data URI of a package broadcast has the form package:<name>, so
                            // its scheme-specific part is compared with packageName, ignoring
                            // case.
                            if (ssp != null && ssp.equalsIgnoreCase(packageName)) {
                                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                                    finish();
                                }
                            }
                        }
                    }
                }
            }
        };

        // Saved values are read after the views and loader above were set up; restoredPage itself
        // is read in onRestoreInstanceState.
        if (savedInstanceState != null) {
            sensorType = savedInstanceState.getInt("sensor_type");
            packageName = savedInstanceState.getString("package");
            restoring = true;
        } else {
            restoring = false;
        }
    }

    @Override
    public void onTimelineDoubleTap(View v) {
        // Opens UsageListActivity for the same sensor and package, under the same extra keys this
        // activity reads.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(this, UsageListActivity.class));
        intent.putExtra("sensor_type", sensorType);
        intent.putExtra("package", packageName);
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the events of the current sensor and package, oldest first; refreshTimeline
        // relies on that order to treat the last group as newest. The query is built from the
        // fields, which is why onNewIntent updates them before restartLoader.
        return new CursorLoader(this, DashboardContract.EventsData.uri,
                com.garrobex.privacydashboard.test.UsageTrackerAdapter.EventColumns.PROJECTION,
                "eventsData_sensor=? AND eventsData_packageName=?",
                new String[] {
                        String.valueOf(sensorType),
                        packageName
                },
                "eventsData_time ASC "
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_menu, menu);
        // Shows at most one coach mark per menu creation: the first whose flag is still true, in
        // the order filter, trust spinner, permission state, sensitivity spinner. Each flag is
        // cleared before its mark is shown, so every mark appears once.
        SharedPreferences prefs = DtekUtils.getPreferences(
                UsageTrackerActivity.this, "com.garrobex.privacydashboard.PREFERENCES",
                Context.MODE_MULTI_PROCESS);

        //Only the first time show the filter coach mark
        if (prefs.getBoolean("show_filter_coach_mark", true)) {
            prefs.edit().putBoolean("show_filter_coach_mark", false).apply();
            // Posting runs the callout after onCreateOptionsMenu has returned, not during menu
            // creation.
            Handler handler = new Handler();
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    CalloutBuilder builder = new CalloutBuilder(
                            findViewById(R.id.action_filter), getResources().getText(
                                    R.string.event_filter_desc));
                    // The overlay is added on top of the activity's content view and then pointed
                    // at its target view.
                    CalloutOverlay view = new CalloutOverlay(getApplicationContext());
                    ((ViewGroup) findViewById(android.R.id.content)).addView(view);
                    view.showCallout(builder);
                }
            };
            handler.post(r);
        } else if (prefs.getBoolean("show_sensitive_permission_coach_mark", true)) {
            // Reached only on a later menu creation, once the filter mark has already been shown.
            prefs.edit().putBoolean("show_sensitive_permission_coach_mark", false).apply();
            Handler handler = new Handler();
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    CalloutBuilder builder = new CalloutBuilder(
                            findViewById(R.id.package_trust_spinner), getResources().getText(
                            R.string.sensitive_permission_coachmark));
                    CalloutOverlay view = new CalloutOverlay(getApplicationContext());
                    ((ViewGroup) findViewById(android.R.id.content)).addView(view);
                    view.showCallout(builder);
                }
            };
            handler.post(r);
        } else if (prefs.getBoolean("show_permission_state_coach_mark", true)) {
            // Reached once both earlier marks have been shown.
            prefs.edit().putBoolean("show_permission_state_coach_mark", false).apply();
            Handler handler = new Handler();
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    CalloutBuilder builder = new CalloutBuilder(
                            findViewById(R.id.usage_tracker_permission), getResources().getText(
                            R.string.sensitive_permission_state_coachmark));
                    CalloutOverlay view = new CalloutOverlay(getApplicationContext());
                    ((ViewGroup) findViewById(android.R.id.content)).addView(view);
                    view.showCallout(builder);
                }
            };
            handler.post(r);
        } else if (prefs.getBoolean("show_permission_sensitivity_coach_mark", true)) {
            // The last mark in the order; once its flag is false, no callout is shown.
            prefs.edit().putBoolean("show_permission_sensitivity_coach_mark", false).apply();
            Handler handler = new Handler();
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    CalloutBuilder builder = new CalloutBuilder(
                            findViewById(R.id.sensitive_permission_spinner), getResources().getText(
                            R.string.sensitive_permission_sensitivity_coachmark));
                    CalloutOverlay view = new CalloutOverlay(getApplicationContext());
                    ((ViewGroup) findViewById(android.R.id.content)).addView(view);
                    view.showCallout(builder);
                }
            };
            handler.post(r);
        }
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A parse still running is dropped here, not on pause, where nothing would start it again.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // isFinishing tells a real exit apart from a teardown for a configuration change, so the
        // app-ended event is logged only for an exit.
        if (isFinishing()) {
            Telemetry.logAppEvent(Telemetry.AppEvent.APPLICATION_ENDED);
        }
    }

    @Override // OnItemSelectedListener
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this listener and are told apart by view id. Positions 0 and 1 are
        // stored as the trust or sensitivity value, and any other position is only logged.
        switch(parent.getId()) {
            case R.id.package_trust_spinner:
                PackageTrustSpinner spinner = (PackageTrustSpinner) findViewById(R.id.package_trust_spinner);
                long packageId = spinner.getPackageId(spinner);
                // A true result means the selection was made by the code rather than the user, so
                // nothing is stored.
                if (spinner.resetPackageTrustPos(position, spinner)) {
                    // do nothing, already handled
                } else {
                    Log.d(TAG, "not internal selection: " + packageId + " trustStatus is " + position);
                    switch (position) {
                        case 0:
                        case 1:
                            // The position is stored as the value itself, so position 1 becomes
                            // the trust value 1 that onCreate and onNewIntent read as trusted.
                            StorageUtils.setPackageTrustStatus(getApplicationContext(), packageId, position);
                            break;
                        default:
                            Log.d(TAG, "Invalid position for package trusted status dropdown");
                            break;
                    }
                }
                break;
            case R.id.sensitive_permission_spinner:
                SensitivePermissionSpinner sensitiveSpinner = (SensitivePermissionSpinner) parent.findViewById(R.id.sensitive_permission_spinner);
                int sensorId = sensitiveSpinner.getSensorId(parent);
                if (sensitiveSpinner.resetSensitivePermissionPos(position, parent)) {
                    // do nothing
                } else {
                    Log.d(TAG, "not internal Sensor: " + sensorId + " sensitivity is " + position);
                    switch (position) {
                        case 0:
                        case 1:
                            // As with trust, position 1 becomes the stored sensitivity 1 that
                            // marks a sensor sensitive.
                            StorageUtils.setSensorSensitivity(getApplicationContext(), sensorId, position);
                            break;
                        default:
                            Log.d(TAG, "Invalid position for Sensitive Permission dropdown");
                            break;
                    }
                }
                break;
            default:
                Log.d(TAG, "Id not recognized, ignoring");
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Fallback filter when the intent has no "events_filter" extra.
        final int filterState = 0;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation acts like the back button.
                onBackPressed();
                return true;
            case R.id.action_filter:
                // event filter action
                //Set up alert dialog for filtering
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                StorageUtils.getPackageIdByName(UsageTrackerActivity.this, packageName);
                // The list depends on sensitiveSensor, and the checked row is the current filter
                // from the intent; the null listener means a tap only moves the check mark until
                // OK is pressed.
                builder.setSingleChoiceItems(
                        (sensitiveSensor)?R.array.sensitive_events_filter_array:R.array.events_filter_array,
                        getIntent().getIntExtra("events_filter", filterState), null);
                builder.setTitle(R.string.event_tracking);

                builder.setNegativeButton("Cancel", null);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The row checked in the dialog's list when OK was pressed.
                        int currentOption = ((AlertDialog)dialog).getListView()
                                .getCheckedItemPosition();
                        // A new choice is written into the current intent, the activity finishes,
                        // and the same intent starts a new instance whose onCreate and
                        // LoadEventsTask read it; choosing the current filter does nothing.
                        if (getIntent().getIntExtra("events_filter", filterState) != currentOption) {
                            Intent i = getIntent();
                            i.putExtra("events_filter", currentOption);
                            finish();
                            startActivity(i);
                        }
                    }
                });
                builder.show();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // restoring is cleared so that later reloads may scroll to the newest event again.
        restoring = false;
        // Undoes the registration made in onResume, so each pause matches exactly one
        // registration.
        unregisterReceiver(packageRemovedReceiver);
        // Stops the timer started in onResume.
        Telemetry.endStayTimer();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Called after onStart with the bundle from onSaveInstanceState; refreshTimeline applies
        // the page later, limited to the groups present then.
        sensorType = savedInstanceState.getInt("sensor_type");
        packageName = savedInstanceState.getString("package");
        restoredPage = savedInstanceState.getInt("page");
        restoring = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Telemetry.startStayTimer(TAG);
        // Make sure that the app is still present.
        try {
            // The removal receiver is off while paused, so an uninstall during that time is caught
            // here and closes the screen.
            PackageManager pkgMan = getPackageManager();
            pkgMan.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The test package stays on screen even when it is not installed.
            if (!packageName.equals("test_package")) {
                    finish();
            }
        }

        // The placeholder and buttons follow the page the pager shows now.
        updatePlaceholder(pager.getCurrentItem());
        updateNavButtons(pager.getCurrentItem());

        // Sent on every resume, so each return to the screen marks these events as viewed.
        sendViewSensorIntent();

        // Package removal broadcasts carry package: data URIs, so the filter needs that scheme to
        // match them.
        IntentFilter packageRemovedFilter = new IntentFilter();
        packageRemovedFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageRemovedFilter.addDataScheme("package");
        registerReceiver(packageRemovedReceiver, packageRemovedFilter);


        // Setup per app permission
        ImageView perm = (ImageView) findViewById(R.id.usage_tracker_permission);
        // Whether the sensor's permission group is granted to the package sets the icon's selected
        // state and spoken description; it is read again on each resume, so a change made in
        // settings shows on return.
        String perm_group = SensorUtils.getPermissionGroup(sensorType);
        boolean granted = PackagePermissions.groupHasPermissionForPackage(getApplicationContext(), perm_group, packageName, true);
        perm.setSelected(granted);
        perm.setContentDescription(
                getString(granted ? R.string.content_desc_permissions_on
                        : R.string.content_desc_permissions_off));

        // The listener is set again on each resume and replaces the previous one.
        perm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.openPermissionSettings(v.getContext(), packageName, sensorType);
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Intents lacking either extra are ignored, and the current screen stays as it is.
        if (!intent.hasExtra("sensor_type") || !intent.hasExtra("package")) {
            return;
        }

        // setIntent makes later getIntent calls, such as the events filter reads, see the new
        // intent.
        setIntent(intent);

        sensorType = intent.getIntExtra("sensor_type", SensorUtils.SENSOR_LOCATION_ID);
        packageName = intent.getStringExtra("package");
        // The package id, the sensitivity and both spinners follow the new pair, as in onCreate.
        packageId = StorageUtils.queryPackageId(getApplicationContext(), packageName);
        sensitiveSensor = (StorageUtils.getSensorSensitivity(this, sensorType) == 1
                && StorageUtils.getPackageTrusted(this, packageId) != 1);
        timeline.setSensitivity(sensitiveSensor);
        PackageTrustSpinner trustSpinner = (PackageTrustSpinner) this.findViewById(R.id.package_trust_spinner);
        trustSpinner.setPackageTrustPos(StorageUtils.getPackageTrusted(getApplicationContext(), packageId), trustSpinner);
        trustSpinner.setPackageId(packageId, trustSpinner);
        SensitivePermissionSpinner sensitiveSpinner = (SensitivePermissionSpinner) this.findViewById(R.id.sensitive_permission_spinner);
        sensitiveSpinner.setSensitivePermissionPos(StorageUtils.getSensorSensitivity(getApplicationContext(), sensorType), sensitiveSpinner);
        sensitiveSpinner.setSensorId(sensorType, sensitiveSpinner);

        // Redraw changed data
        loadPackageInfo();
        // The placeholder hides the old pager until the reload ends; restartLoader drops the old
        // query and calls onCreateLoader with the new fields, and needsReload opens the result on
        // the newest group.
        updatePlaceholder(-1);
        needsReload = true;
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys are read back in onCreate and onRestoreInstanceState, where "page" becomes
        // restoredPage.
        savedInstanceState.putInt("sensor_type", sensorType);
        savedInstanceState.putString("package", packageName);
        savedInstanceState.putInt("page", pager.getCurrentItem());
    }
}
