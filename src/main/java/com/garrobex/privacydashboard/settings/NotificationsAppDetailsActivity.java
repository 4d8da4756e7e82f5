/*
 * Shows one app's per-sensor notification levels as a list, with a spinner that sets every sensor
 * at once and buttons for notifications, permissions and system app info. onCreate reads the
 * package name and id from the intent and starts SensorNotificationsLoader. The loader filters the
 * settings rows by package id and sorts them by sensor name, and onSensorsLoaded swaps the result
 * into the list adapter and sets the set-all spinner to the shared level or to 4 when the levels
 * differ. setViewValue binds each row's spinner and icon. onItemSelected writes the chosen level
 * to the NotfSettings table for the whole package or for a single sensor.
 */
package com.garrobex.privacydashboard.settings;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.ForceReloadCursorLoader;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SensorUtils;
import com.garrobex.privacydashboard.Telemetry;
import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.permissions.PermissionHelper;
import com.garrobex.privacydashboard.widgets.NotificationSpinner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

/**
 * This activity lists out all of the notification settings for each sensor so that a user
 * can control which ones will cause a notification to appear if that type of sensor access is
 * detected for the given app.
 */
public class NotificationsAppDetailsActivity extends ListActivity implements
    LoaderManager.LoaderCallbacks,
    AdapterView.OnItemSelectedListener,
    SimpleCursorAdapter.ViewBinder {
  static final String logTag = NotificationsAppDetailsActivity.class.getSimpleName();

  /**
   * Starts with no cursor. onSensorsLoaded fills it and onLoaderReset empties it.
   */
  SimpleCursorAdapter cursorAdapter;
  /**
   * Comes from a long extra cast to int. A negative value ends the activity in onCreate.
   */
  private int packageId;
  private String packageName;

  /**
   * Marks the notification button selected when the state is true and sets a matching content
   * description. Does nothing when the layout has no such button.
   */
  private void updateNotificationButton(boolean state) {
    Button notificationButton = (Button)findViewById(R.id.notificationButton);
    if (notificationButton != null) {
      notificationButton.setSelected(state);
      String contentDescription = getString(state ? R.string.content_desc_notification_settings_on :
          R.string.content_desc_notification_settings_off);
      notificationButton.setContentDescription(contentDescription);
    }
  }

  /**
   * Same pattern as updateNotificationButton, applied to the permission button.
   */
  private void updatePermissionButton(boolean state) {
    Button permissionButton = (Button)findViewById(R.id.permissionButton);
    if (permissionButton != null) {
      permissionButton.setSelected(state);
      String contentDescription = getString(state ? R.string.content_desc_permissions_on :
          R.string.content_desc_permissions_off);
      permissionButton.setContentDescription(contentDescription);
    }
  }

  public void onSensorsLoaded(Loader<Cursor> loader, Cursor cursor) {
    final NotificationSpinner notificationsSetAllSpinner = (NotificationSpinner) findViewById(R.id.app_all_spinner);

    // With no rows, the set-all spinner shows the global setting and is disabled. No listener is
    // attached in this branch.
    if (cursor == null || cursor.getCount() == 0) {
      cursorAdapter.swapCursor(cursor);
      int enabled = DtekUtils.getNotificationsSetting(this);
      notificationsSetAllSpinner.setNotificationPos(enabled, null);
      notificationsSetAllSpinner.setEnabled(false);
    } else {
      cursor.moveToFirst();

      // Check each sensor's notification setting to make sure they are all the same.
      // If not, then we can't accurately represent them so the set-all-sensors spinner must set to 'Mixed'.
      int mixed = cursor.getInt(2);

      // Compares column 2, the notification level, against the first row. For levels 1, 1, 2 it
      // stops at the third row with mixed = 4. For 2, 2, 2 it ends with mixed = 2.
      while (cursor.moveToNext()) {
        if (mixed != cursor.getInt(2)) {
          mixed = 4;
          break;
        }
      }

      // The cursor was moved during the scan above. It is handed over only after the scan, and the
      // adapter positions rows itself when it binds them.
      cursorAdapter.swapCursor(cursor);
      notificationsSetAllSpinner.setNotificationPos(mixed, null);
      notificationsSetAllSpinner.setEnabled(true);
      // The listener is attached only in this branch, after the spinner position is set.
      notificationsSetAllSpinner.setOnItemSelectedListener(this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_settings_notifications_app_details);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setActionBar(toolbar);
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    ScrollView scroller = (ScrollView)findViewById(R.id.overall_scrollview);
    scroller.setFocusableInTouchMode(true);
    // Together with the line above, this lets the scroll view take focus before any of its
    // children.
    scroller.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

    Intent intent = getIntent();
    packageName = intent.getStringExtra("NotificationsAppDetailsActivity.extra.PACKAGE_NAME");
    // The default of -1 makes a missing extra fail the check below. Callers must put a long,
    // because an int extra is not read by getLongExtra and would also give -1.
    packageId = (int) intent.getLongExtra("NotificationsAppDetailsActivity.extra.PACKAGE_ID", -1);
    if (TextUtils.isEmpty(packageName) || (packageId < 0)) {
      DtekUtils.logError(logTag, "Empty extra arguments", new IllegalArgumentException("Empty arguments."));
      finish();
      return;
    }

    // Get and set the app icon and app name.
    PackageManager pm = this.getPackageManager();
    Drawable appIcon = null;
    CharSequence appName = null;
    try {
      ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
      appIcon = pm.getApplicationIcon(ai);
      appName = pm.getApplicationLabel(ai);
    } catch (final PackageManager.NameNotFoundException e) {
      // An unknown package still gets its screen: the empty icon and the package name are shown
      // instead.
      DtekUtils.logDebug(logTag, "App info not found for package: " + packageName, Log.DEBUG);
    }

    ImageView iconView = (ImageView) findViewById(R.id.app_icon);
    if (appIcon != null) {
      iconView.setImageDrawable(appIcon);
    } else {
      iconView.setImageResource(R.drawable.emptyappicon);
    }

    TextView nameView = (TextView) findViewById(R.id.app_name);
    CharSequence nameString = appName != null ? appName : packageName;
    nameView.setText(nameString);

    // Set up the column(values) and views they correspond to for the list view functionality.
    String[] columns = new String[] {
        "sensorLabel",
        "sensorNotificationsSettings_notf",
        "sensorNotificationsSettings_sensor" };
    // The positions match the columns array above: the label goes to the name view, the level to
    // the row spinner, and the sensor to the icon. setViewValue handles the last two itself.
    int[] to = new int[] {
        R.id.name,
        R.id.app_details_item_spinner,
        R.id.item_icon};

    cursorAdapter = new SimpleCursorAdapter(this,
        R.layout.settings_notifications_app_details_element, null,
        columns, to, 0);
    cursorAdapter.setViewBinder(this);
    setListAdapter(cursorAdapter);

    // Loader id 0. onCreateLoader ignores the id and builds a SensorNotificationsLoader for
    // packageId.
    getLoaderManager().restartLoader(0, null, this);

    // See if notifications are enabled for this package and set the notification button state.
    Button notificationButton = (Button) findViewById(R.id.notificationButton);
    if (notificationButton != null) {
      updateNotificationButton(StorageUtils.isPackageNotified(this, packageName));

      notificationButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Telemetry.logScreenEvent(Telemetry.AppScreenEvent.USAGE_TRACKER_NOTIFY_CLICKED, packageName, "all_sensors", view, null);

          Intent intent = new Intent(view.getContext(), NotificationsAppDetailsActivity.class);
          // Cast back to long so that getLongExtra in onCreate reads the same id again.
          intent.putExtra("NotificationsAppDetailsActivity.extra.PACKAGE_ID", (long) packageId);
          intent.putExtra("NotificationsAppDetailsActivity.extra.PACKAGE_NAME", packageName);
          view.getContext().startActivity(intent);
        }
      });
    }

    // Set the permission button state for this package.
    Button permissionButton = (Button) findViewById(R.id.permissionButton);
    if (permissionButton != null) {
      updatePermissionButton(PermissionHelper.isAnyRequestedPermissionAllowed(this, packageName, true));

      permissionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Telemetry.logScreenEvent(Telemetry.AppScreenEvent.USAGE_TRACKER_PERMISSION_CLICKED, packageName, "all_sensors", view, null);

          // Opens the permission settings for this package.
          PermissionHelper.openPermissionSettings(view.getContext(),
              packageName,
              -1);
        }
      });
    }

    Button infoButton = (Button) findViewById(R.id.appInfoButton);
    if (infoButton != null) {
      infoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Telemetry.logScreenEvent(Telemetry.AppScreenEvent.USAGE_TRACKER_INFO_CLICKED, packageName, "all_sensors", view, null);
          Intent appInfoIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          appInfoIntent.setData(Uri.fromParts("package", packageName, null));
          // Starts the system app-details screen in a new task, with any previous activities in
          // that task cleared.
          appInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          appInfoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
          view.getContext().startActivity(appInfoIntent);
        }
      });
    }

  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Must run after packageId is set in onCreate, which is the order used there.
    return new SensorNotificationsLoader(this, packageId);
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    ContentValues values = new ContentValues();
    ContentResolver cr = getContentResolver();
    switch (parent.getId()) {
      case R.id.app_all_spinner: {

        // A true return from resetNotificationPos skips the database write.
        if (((NotificationSpinner) findViewById(R.id.app_all_spinner)).resetNotificationPos(position, null)) {
          // the spinner was reset, don't do update the setting in the DB
        } else {
          // 4 is the value onSensorsLoaded uses when the rows hold different levels, so picking it
          // writes nothing.
          if (position == 4) {
            // If the current spinner selection is 'Mixed' then we don't want to change the settings.
          } else {

            // Update every sensor for the given app so the settings are not mixed up.
            values.put("notfSettings_enabled", position);
            // Writes the chosen level to every NotfSettings row of this package. For example,
            // position 2 sets notfSettings_enabled = 2 for each of its sensors.
            cr.update(DashboardContract.NotfSettings.uri, values,
                "notfSettings_packageId=?",
                new String[]{Integer.toString(packageId)});

            // Position 0 shows the button as off and any other level shows it as on.
            updateNotificationButton(position != 0);

            Telemetry.logNotificationChange(packageName, null, Telemetry.getNotificationFilterName(this,position));

            BaseAdapter adapter = (BaseAdapter) this.getListView().getAdapter();
            // Rebinds the rows from the current cursor. No new query is started here.
            adapter.notifyDataSetChanged();
          }
        }
      } break;
      case R.id.app_details_item_spinner: {
        NotificationSpinner spinner = (NotificationSpinner) findViewById(R.id.app_details_item_spinner);

        // Here the spinner call also gets the parent view, as getSensorId does below.
        if (spinner.resetNotificationPos(position, parent)) {
          // the spinner was reset, don't do update the setting in the DB
        } else {
          if (position == 4) {
            // If the current spinner selection is 'Mixed' then we don't want to change the settings.
          } else {
            // Set the settings for just the sensor whose spinner changed.
            int sensorId = spinner.getSensorId(parent);
            values.put("notfSettings_enabled", position);
            // Only the row matching both this package and the spinner's sensor id is changed.
            cr.update(DashboardContract.NotfSettings.uri, values,
                "notfSettings_packageId=? AND notfSettings_sensor=?",
                new String[] { Integer.toString(packageId), Integer.toString(sensorId) });
            // After a single-sensor change the button state is read back from storage rather than
            // taken from the position.
            updateNotificationButton(StorageUtils.isPackageNotified(this, packageName));
            Telemetry.logNotificationChange(packageName, Telemetry.getEnglishString(getApplicationContext(), sensorId), Telemetry.getNotificationFilterName(this, position));
          }
        }
      } break;
    }
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    onSensorsLoaded(loader, (Cursor) data);
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // Drops the adapter's reference to the old cursor once the loader resets.
    cursorAdapter.swapCursor(null);
  }

  public void onNothingSelected(AdapterView<?> parent) {
  }

  @Override
  protected void onPause() {
    super.onPause();
    Telemetry.endStayTimer();
  }

  @Override
  protected void onResume() {
    super.onResume();
    Telemetry.startStayTimer(logTag);
  }

  @Override
  public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    switch (view.getId()) {
      case R.id.app_details_item_spinner: {
        // Column 1 is the sensor and column 2 the level, following sensorLabelProjection.
        int sensor = cursor.getInt(1);

        int notification = cursor.getInt(2);

        NotificationSpinner spinner = (NotificationSpinner) view;
        spinner.setSensorId(sensor, view);
        // The sensor id is stored before the position is set, and the listener is attached last.
        spinner.setNotificationPos(notification, view);
        spinner.setOnItemSelectedListener(this);
        return true;
      }
      case R.id.item_icon: {
        // Column 1 holds the sensor.
        int sensor = cursor.getInt(1);
        ImageView imageView = (ImageView) view;
        imageView.setImageResource(SensorUtils.getSensorIconRes(sensor));
        return true;
      }
    }

    return false;
  }

  public static class SensorNotificationsLoader extends ForceReloadCursorLoader {

    public SensorNotificationsLoader(Context context, int packageId) {
      // The selection matches _id against the package id, so only this app's sensor rows come
      // back.
      super(context, DashboardContract.SensorNotificationsSettings.uri, NotificationsProjection.sensorProjection,
          "_id=?", new String[] { String.valueOf(packageId) },
          null);
    }

    @Override
    protected Cursor processCursor(Cursor cursor) {
      // Look up the sensor name so we can add the label associated with it
      // to the projection for the cursor that we are about to return.
      MatrixCursor resultCursor = new MatrixCursor(NotificationsProjection.sensorLabelProjection);
      // The comparator lowercases both names before comparing. So "bluetooth" sorts before
      // "Camera", while a plain string compare would put "Camera" first.
      DtekUtils.TreeListMap<String, Integer> map = new DtekUtils.TreeListMap<>(new Comparator () {
        @SuppressLint("DefaultLocale")
        private int compareNames(String lhs, String rhs){
          return lhs.toLowerCase().compareTo(rhs.toLowerCase());
        }

        @SuppressLint("DefaultLocale")
        @Override
        public int compare(Object lhs, Object rhs){
          return compareNames((String)lhs,(String)rhs);
        }
      });

      // Collect the sensor names, sorted by name, with their positions in the cursor.
      cursor.moveToFirst();
      // Rows with no known sensor name are logged and left out of the result.
      while (!cursor.isAfterLast()) {
        final String name = SensorUtils.getSensorName(getContext(), cursor.getInt(1));
        if (name == null) {
          // Sensor Name not found, skipping this entry.
          Log.w(logTag, "Could not find sensor name for sensor " + cursor.getInt(1));
        } else {
          // Stores the row position under its sensor name. The full row is copied later in name
          // order.
          map.addValue(name, cursor.getPosition());
        }
        cursor.moveToNext();
      }

      Iterator<Map.Entry<String, ArrayList<Integer>>> it = map.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, ArrayList<Integer>> pair = it.next();
        for(Integer pos : pair.getValue()) {
          cursor.moveToPosition(pos);
          // Copies _id, sensor and level from the source row and appends the label as a fourth
          // column, matching sensorLabelProjection.
          resultCursor.addRow(new Object[]{cursor.getLong(0), cursor.getLong(1), cursor.getInt(2), pair.getKey()});
        }
        // Each entry is removed through the iterator once its rows have been copied.
        it.remove(); // avoids a ConcurrentModificationException
      }

      return resultCursor;
    }

  }

  /**
   * The index numbers used throughout this class (0 for _id, 1 for sensor, 2 for level, 3 for
   * label) depend on the column order here.
   */
  interface NotificationsProjection {
    String[] sensorProjection = new String[] {
        "_id",
        "sensorNotificationsSettings_sensor",
        "sensorNotificationsSettings_notf"};

    /**
     * Same as sensorProjection, with sensorLabel added at index 3 and filled from the sensor name
     * in processCursor.
     */
    String[] sensorLabelProjection = new String[] {
        "_id",
        "sensorNotificationsSettings_sensor",
        "sensorNotificationsSettings_notf",
        "sensorLabel"};
  }
}
