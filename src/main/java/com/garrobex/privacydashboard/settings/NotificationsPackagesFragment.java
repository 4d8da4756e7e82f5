/*
 * Loads the package notification overview through a CursorLoader. When the rows arrive it copies
 * them into a MatrixCursor, ordered by app label and with the sensor ids each package requests
 * added as an extra column. That copy then replaces the adapter's cursor. A row click reads the
 * package id and name from the copy and opens the app's detail screen.
 */
package com.garrobex.privacydashboard.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.garrobex.privacydashboard.AppNotificationsAdapter;
import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SensorUtils;
import com.garrobex.privacydashboard.content.DashboardContract;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

/**
 * Apps tab of CustomNotificationsActivity: every known package, sorted by label, with the sensors
 * it requests and whether it notifies. Tapping a row or its toggle opens
 * NotificationsAppDetailsActivity for that package.
 */
public class NotificationsPackagesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
  private static final String logTag = NotificationsPackagesFragment.class.getSimpleName();

  /**
   * Created in onActivityCreated and given no cursor until the first load finishes.
   */
  private AppNotificationsAdapter adapter;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    adapter = new AppNotificationsAdapter(getActivity(), null, false,
        R.layout.settings_notifications_app_list_element, true);
    setListAdapter(adapter);

    // Loader id 0. initLoader reuses an existing loader, for example after a configuration change,
    // and delivers its last result again.
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Asks for all rows with no selection and no sort order. The ordering is done in
    // onLoadFinished.
    return new CursorLoader(getActivity(), DashboardContract.PackageNotfOverview.uri,
        AppNotificationsAdapter.AppListQuery.PROJECTION, null, null, null);
  }

  /**
   * Copies the rows, sorted case-insensitively by app label, into a cursor with the
   * comma-separated sensor ids each package requests.
   */
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // With no data the adapter keeps whatever cursor it already has.
    if (data == null) {
      return;
    }

    FragmentActivity context = getActivity();
    PackageManager pm = context.getPackageManager();
    MatrixCursor cursor = new MatrixCursor(AppNotificationsAdapter.AppListQuery.PROJECTION_WITH_SENSORS);
    // Key is the app label (the package name when it has none), values are row positions.
    DtekUtils.TreeListMap<String, Integer> labelMap = new DtekUtils.TreeListMap<>(new Comparator<String>() {
      @SuppressLint("DefaultLocale")
      @Override
      public int compare(String lhs, String rhs) {
        // Example: "apple" and "Banana" compare as "apple" against "banana", so apple sorts first.
        // "Maps" and "maps" become one key. The lowercasing uses the default locale.
        return lhs.toLowerCase().compareTo(rhs.toLowerCase());
      }
    });

    // Rewinding to before the first row makes the loop start at row 0 even when the same cursor is
    // delivered again.
    data.moveToPosition(-1);
    while (data.moveToNext()) {
      // Column 1 holds the package name. It is replaced by the label when the package is found,
      // and kept as the key when it is not.
      String label = data.getString(1);
      try {
        ApplicationInfo info = pm.getApplicationInfo(label, 0);
        label = pm.getApplicationLabel(info).toString();
      } catch (PackageManager.NameNotFoundException e) {
        DtekUtils.logDebug(logTag, "App info not found for package: " + label, Log.DEBUG);
      }
      // Only the position is stored, so the rows can be visited again below in label order.
      labelMap.addValue(label, data.getPosition());
    }

    Iterator<Map.Entry<String, ArrayList<Integer>>> iterator = labelMap.entrySet().iterator();
    while (iterator.hasNext()) {
      // Rows that share a label come out in their original cursor order.
      for (Integer pos : iterator.next().getValue()) {
        data.moveToPosition(pos);
        String packageName = data.getString(1);
        ArrayList<Integer> sensors = new ArrayList<>();
        // The ids are joined with commas. For example, sensors 1 and 4 become "1,4".
        for (int sensor : SensorUtils.getSensorsForPackage(context, packageName)) {
          sensors.add(sensor);
        }
        // The values must follow the column order of PROJECTION_WITH_SENSORS: id, package name,
        // the int from column 2, then the sensor string.
        cursor.addRow(new Object[]{data.getLong(0), packageName, data.getInt(2),
            TextUtils.join(",", sensors)});
      }
      // Each entry is removed once its rows are copied, so labelMap is empty when the loop ends.
      iterator.remove();
    }

    // changeCursor closes the adapter's previous cursor. The loader's own cursor is not closed
    // here.
    adapter.changeCursor(cursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops the adapter's cursor when the loader is reset.
    adapter.changeCursor(null);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // Columns 0 and 1 are the package id and name, as added in onLoadFinished.
    Cursor cursor = (Cursor) getListAdapter().getItem(position);
    Intent intent = new Intent(getActivity(), NotificationsAppDetailsActivity.class);
    intent.putExtra("NotificationsAppDetailsActivity.extra.PACKAGE_ID", cursor.getLong(0));
    intent.putExtra("NotificationsAppDetailsActivity.extra.PACKAGE_NAME", cursor.getString(1));
    startActivity(intent);
  }
}
