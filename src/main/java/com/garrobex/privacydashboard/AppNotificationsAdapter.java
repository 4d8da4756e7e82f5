/*
 * Binds a cursor of packages to list rows, showing each app's icon and label, an optional
 * notification toggle and an optional row of sensor icons. newView inflates the layout passed to
 * the constructor and caches its child views as tags. bindView reads those tags and looks up the
 * icon and label through PackageManager, falling back to a placeholder icon and the raw package
 * name. Which parts appear depends on the layout: bindView null-checks the toggle and the sensors
 * container, so a layout with a sensors container needs a cursor built with
 * PROJECTION_WITH_SENSORS.
 */
package com.garrobex.privacydashboard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.privacydashboard.settings.NotificationsAppDetailsActivity;

import java.util.ArrayList;

/**
 * A CursorAdapter, based on a ListView, that displays a list of apps.
 *
 */

public class AppNotificationsAdapter extends CursorAdapter {

    /**
     * Layout inflated for every row; whether it contains the toggle and the sensors container
     * decides which branches of bindView run.
     */
    private int layoutId;
    /**
     * Fixed for the adapter's lifetime, so every row's toggle is treated the same way.
     */
    private boolean showNotificationToggle;
    private static final String TAG = AppNotificationsAdapter.class.getSimpleName();

    /**
     * The columns needed by the cursor adapter
     */
    public interface AppListQuery {
        /**
         * bindView reads these columns by index, so their order matters: 0 id, 1 package name, 2
         * notification flag.
         */
        String[] PROJECTION = {
                "_id",
                "packageNotfOverview_packageName",
                "packageNotfOverview_notf"
        };

        /**
         * Adds the sensors column at index 3, which addSensorIcons reads; it is needed whenever
         * the layout has a sensors container.
         */
        String[] PROJECTION_WITH_SENSORS = {
                "_id",
                "packageNotfOverview_packageName",
                "packageNotfOverview_notf",
                "sensors",
        };
    }

    /**
     * Rebuilds the icons from the comma-separated sensor ids in column 3; for example "1,4" gives
     * two icons, in that order.
     */
    private void addSensorIcons(LinearLayout sensorsContainer, Context context, Cursor cursor) {
        // Rows are recycled, so the icons of the previously bound app must be cleared before new
        // ones are added.
        sensorsContainer.removeAllViews();

        //Get all sensors of this app
        String[] sensorIds = TextUtils.split(cursor.getString(3), ",");

        LayoutInflater inflater = LayoutInflater.from(context);

        ArrayList<String> strings = new ArrayList<String>(sensorIds.length);
        for (int i = 0; i < sensorIds.length; i++) {
            // Each entry must be a decimal integer, or Integer.valueOf throws
            // NumberFormatException; an empty column splits to no entries and shows no icons.
            int sensorId = Integer.valueOf(sensorIds[i]);

            ImageView sensorView = (ImageView) inflater.inflate(R.layout.sensor_icon_small, sensorsContainer, false);
            sensorView.setImageResource(SensorUtils.getSensorIndicatorRes(sensorId));
            sensorsContainer.addView(sensorView);

            strings.add(SensorUtils.getSensorName(context, sensorId));
        }
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // These tags are set in newView, so this only works on views that newView created.
        TextView nameView = (TextView) view.getTag(R.id.name);
        ImageView appIconView = (ImageView) view.getTag(R.id.item_icon);
        ImageView notificationSettingsView = (ImageView) view.getTag(R.id.item_has_notification);

        PackageManager packageManager = context.getPackageManager();

        final long packageId = cursor.getLong(0);
        final String packageName = cursor.getString(1);
        CharSequence name;

        ApplicationInfo appInfo = null;
        CharSequence labelSequence = null;
        Drawable appIcon = null;
        // An uninstalled package throws NameNotFoundException, which leaves icon and label null so
        // the fallbacks below apply.
        try {
            appInfo = packageManager.getApplicationInfo(packageName, 0);
            appIcon = packageManager.getApplicationIcon(appInfo);
            labelSequence = packageManager.getApplicationLabel(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            DtekUtils.logDebug(TAG, "App info not found for package: " + packageName, Log.DEBUG);
        }

        if (appIcon != null) {
            appIconView.setImageDrawable(appIcon);
        } else {
            appIconView.setImageResource(R.drawable.emptyappicon);
        }

        // For example, a package that is no longer installed is listed under its package name.
        name = labelSequence == null ? packageName : labelSequence;

        nameView.setText(name);
        if (notificationSettingsView != null) {
            if (showNotificationToggle) {
                boolean notificationsOn = cursor.getInt(2) > 0; //> 0 = notifications on (0 = off)
                notificationSettingsView.setSelected(notificationsOn);
                String contentDescription = context.getString(notificationsOn ?
                        R.string.content_desc_notification_settings_on : R.string.content_desc_notification_settings_off);
                notificationSettingsView.setContentDescription(contentDescription);
                // The listener is replaced on every bind and captures this row's id and name, so a
                // recycled view opens the package it now shows.
                notificationSettingsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(view.getContext(), NotificationsAppDetailsActivity.class);
                        intent.putExtra("NotificationsAppDetailsActivity.extra.PACKAGE_ID", packageId);
                        intent.putExtra("NotificationsAppDetailsActivity.extra.PACKAGE_NAME", packageName);
                        view.getContext().startActivity(intent);
                    }
                });
            } else {
                notificationSettingsView.setVisibility(View.GONE);
            }

            //no supported sensor for this package: show the toggle as not selected
            if (SensorUtils.getSupportedSensorsForPackage(packageManager, packageName).length < 1) {
                // This runs after the state taken from column 2, so it overrides an "on" flag for
                // a package with no supported sensors.
                notificationSettingsView.setSelected(false);
            }
        }

        LinearLayout sensorsContainer = (LinearLayout) view.getTag(R.id.sensors_container);
        if (sensorsContainer != null) {
            // Reads column 3, so the cursor must have been queried with PROJECTION_WITH_SENSORS.
            addSensorIcons(sensorsContainer, context, cursor);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the list adds the row itself.
        View view = inflater.inflate(layoutId, parent, false);

        TextView nameView = (TextView) view.findViewById(R.id.name);
        ImageView appIconView = (ImageView) view.findViewById(R.id.item_icon);
        ImageView notificationSettingsView = (ImageView) view.findViewById(R.id.item_has_notification);
        LinearLayout sensorsContainer = (LinearLayout) view.findViewById(R.id.sensors_container);

        // Caching the children saves a findViewById on each bind; a view the layout lacks is
        // stored as null, which bindView checks for.
        view.setTag(R.id.name, nameView);
        view.setTag(R.id.item_icon, appIconView);
        view.setTag(R.id.item_has_notification, notificationSettingsView);
        view.setTag(R.id.sensors_container, sensorsContainer);

        return view;
    }

    /**
     * Creates a new app list adapter.
     *
     * @param context The context.
     * @param c       The cursor from which to get the data.
     */
    public AppNotificationsAdapter(Context context, Cursor c, boolean autoRequery, int layoutId, boolean showNotificationToggle) {
        // autoRequery is passed to CursorAdapter unchanged.
        super(context, c, autoRequery);
        this.layoutId = layoutId;
        this.showNotificationToggle = showNotificationToggle;
    }
}
