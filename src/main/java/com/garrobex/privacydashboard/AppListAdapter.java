/*
 * Shows a list of apps, each row with an icon, a name, an optional notification toggle and a row
 * of sensor icons. The constructor sorts the shared entry list by display name. getView fills each
 * row and starts a background task that, on its first run for an entry, works out which sensor
 * permissions the app holds and caches the result on the AppEntry. It then replaces the row's
 * sensor container contents with one icon per granted permission. The notification icon opens the
 * per-app notification settings screen.
 */
package com.garrobex.privacydashboard;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.privacydashboard.PackagesFragment.AppEntry;
import com.garrobex.privacydashboard.permissions.PackagePermissions;
import com.garrobex.privacydashboard.settings.NotificationsAppDetailsActivity;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Adapter to handle the list of apps.
 */
public class AppListAdapter extends ArrayAdapter<AppEntry> {

    private static final String TAG = AppListAdapter.class.getSimpleName();

    private int layoutResId;
    private Context context;

    /**
     * The same list object handed to ArrayAdapter, so sorting through the adapter also reorders
     * this list and apps.get(position) matches the displayed order.
     */
    private ArrayList<AppEntry> apps;
    /**
     * When false, the notification icon is hidden in every row.
     */
    private boolean showNotificationIcons;

    public AppListAdapter(Context context, int resource, ArrayList<AppEntry> appsList,
            boolean showNotifications) {
        super(context, resource, appsList);

        this.layoutResId = resource;

        this.context = context;
        this.apps = appsList;
        this.showNotificationIcons = showNotifications;
        // ArrayAdapter.sort sorts the backing list in place using AppNameComparator.
        this.sort(new AppNameComparator());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated on every call and convertView is not used, so each row's views and
        // listeners belong to that row alone.
        final View item = inflater.inflate(layoutResId, parent, false);
        final TextView name = (TextView) item.findViewById(R.id.name);
        ImageView icon = (ImageView) item.findViewById(R.id.item_icon);
        final ImageView hasNotification = (ImageView) item.findViewById(R.id.item_has_notification);
        LinearLayout sensorIconsLayout = (LinearLayout) item.findViewById(R.id.sensors_container);

        final AppEntry app = apps.get(position);

        if (app.icon != null) {
            icon.setImageDrawable(app.icon);
        } else {
            icon.setImageResource(R.drawable.emptyappicon);
        }

        // Rows without a label show the package name, which is the same fallback the comparator
        // uses.
        name.setText(app.label != null ? app.label : app.packageName);
        // The notification view is optional in the layout; a null result skips all notification
        // handling.
        if (hasNotification != null) {
            if (showNotificationIcons) {
                boolean notificationState = app.hasNotifications;
                hasNotification.setSelected(notificationState);
                hasNotification.setContentDescription(context.getString(notificationState ?
                        R.string.content_desc_notification_settings_on :
                        R.string.content_desc_notification_settings_off));
                hasNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(view.getContext(),
                                NotificationsAppDetailsActivity.class);
                        // Both package id and name are sent so the settings screen can identify
                        // the app.
                        intent.putExtra("NotificationsAppDetailsActivity.extra.PACKAGE_ID", app.packageId);
                        intent.putExtra("NotificationsAppDetailsActivity.extra.PACKAGE_NAME",
                                app.packageName);
                        view.getContext().startActivity(intent);
                    }
                });
            } else {
                hasNotification.setVisibility(View.GONE);
            }

            // An app that uses no sensors always shows the notification icon unselected, even if
            // hasNotifications is true.
            if (SensorUtils.getSensorsForPackage(context, app.packageName).length < 1) {
                hasNotification.setSelected(false);
            }
        }
        // Sensor icons are loaded off the UI thread because checking each permission group can be
        // slow.
        if (sensorIconsLayout != null) {
            // init the task to get the sensor icons
            SensorIconLoadTask sensorTask = new SensorIconLoadTask(sensorIconsLayout, context, app);
            sensorTask.execute();
        }

        return item;
    }

    /**
     * doInBackground fills the permission cache on the AppEntry, and onPostExecute rebuilds the
     * icon row on the UI thread.
     */
    private class SensorIconLoadTask extends AsyncTask<Boolean, Void, Boolean> {
        final float iconPadding = 0.5f;
        LinearLayout sensorsContainer;
        Context context;
        AppEntry appInfo;

        public SensorIconLoadTask(LinearLayout container, Context context, AppEntry app) {
            sensorsContainer = container;
            this.context = context;
            appInfo = app;
        }

        protected Boolean loadSensorStates(Boolean... param) {
            boolean loadSensors = false;

            // A null permissionGranted means the states were never loaded. Once the array exists,
            // later tasks for the same entry skip the checks and reuse the cached values.
            if (appInfo.permissionGranted == null) {
                appInfo.permissionGranted = new boolean[appInfo.permissions.length];
                loadSensors = true;
            }
            // when the permissions for the app are not loaded get the state for each one
            for (int i = 0; i < appInfo.permissions.length; i++) {
                if (loadSensors) {
                    String group = SensorUtils.getPermissionGroup(appInfo.permissions[i]);
                    // permissionGranted[i] corresponds to permissions[i], so the two arrays always
                    // have the same length.
                    appInfo.permissionGranted[i] =
                            PackagePermissions.groupHasPermissionForPackage(context, group, appInfo.packageName, true);
                }
            }
            return true;
        }

        protected void showSensorIcons(Boolean enabledSensor) {
            ArrayList<String> sensorAccess = new ArrayList<String>(appInfo.permissions.length);

            // The container must hold a view with id sensorsProgressBar; it is hidden once loading
            // finishes.
            ProgressBar bar = (ProgressBar) sensorsContainer.findViewById(R.id.sensorsProgressBar);
            bar.setVisibility(View.GONE);

            // All children are removed to clear icons from earlier runs, and the progress bar is
            // added back so the next lookup by id still finds it.
            sensorsContainer.removeAllViews();
            sensorsContainer.addView(bar);
            LayoutInflater inflater = LayoutInflater.from(context);
            for (int i = 0; i < appInfo.permissions.length; i++) {
                // One small icon is added for each granted permission; for example, grants of
                // true, false, true add two icons.
                if (appInfo.permissionGranted[i]) {
                    int sensor = appInfo.permissions[i];
                    ImageView icon = (ImageView) inflater.inflate(R.layout.sensor_icon_small,
                            sensorsContainer, false);
                    icon.setImageResource(SensorUtils.getSensorIndicatorRes(sensor));

                    sensorsContainer.addView(icon);
                    sensorAccess.add(SensorUtils.getSensorName(context, sensor));
                }
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return loadSensorStates(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showSensorIcons(result);
        }
    }

    /**
     * Comparator for apps.
     */
    protected class AppNameComparator implements Comparator {

        /**
         * Labels are compared first. If a label is missing, the package name is used in its place.
         * If neither can be used for one of the apps, the result is 0 and the pair counts as
         * equal.
         */
        public int compareAppNames(AppEntry object1, AppEntry object2) {
            String itemText1;
            String itemText2;
            // safety checks for null references
            if (object1.label == null || object2.label == null) {
                if (object1.label != null && object2.label == null && object2.packageName != null) {
                    itemText1 = object1.label;
                    itemText2 = object2.packageName;
                } else if ((object1.label == null && object1.packageName != null
                        && object2.label != null)) {
                    itemText1 = object1.packageName;
                    itemText2 = object2.label;
                } else if (object1.label == null && object1.packageName != null
                        && object2.label == null && object2.packageName != null) {
                    itemText1 = object1.packageName;
                    itemText2 = object2.packageName;
                } else {
                    return 0;
                }
            } else {
                itemText1 = object1.label;
                itemText2 = object2.label;
            }

            // String.compareTo is case-sensitive, so "Zoo" sorts before "apple" and uppercase
            // labels come ahead of lowercase ones.
            return itemText1.compareTo(itemText2);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareAppNames((AppEntry) lhs, (AppEntry) rhs);
        }
    }
}
