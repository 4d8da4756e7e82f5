package com.garrobex.privacydashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.garrobex.privacydashboard.content.PrivacyContract;
import com.garrobex.privacydashboard.loader.ProcessedCursorLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sqlcipher.MatrixCursor;

/**
 * A CursorLoader for the apps list.
 * The resulting data is aggregated to group packages by label, and the sensors field is a concatenation of the sensor id's used by the package.
 */
public class AppsCursorLoader extends ProcessedCursorLoader {
    private static final String TAG = AppsCursorLoader.class.getSimpleName();
    boolean includeStats;

    public AppsCursorLoader(Context context, boolean includeStats) {
        super(context, PrivacyContract.PackageNotificationOverview.CONTENT_URI, AppsOverview.Columns.PROJECTION, null, null, null);
        this.includeStats = includeStats;
    }

    @Override
    protected Cursor buildCursor(Cursor cursor) {

        // Aggregate the package and label data. Sort by label.
        // The labelMap contains an entry for each label, with a list of the indexes of related packages in the Cursor
        MatrixCursor matrixCursor = new MatrixCursor(AppsOverview.Columns.CURSOR_COLUMNS);
        // Labels are compared lower-cased in the default locale, so "Maps" and "maps" compare as
        // equal and fall under one key.
        DtekUtils.SortedMultiMap<ArrayList<Integer>> labelMap = new DtekUtils.SortedMultiMap<>(new Comparator<String>() {
            @SuppressLint("DefaultLocale")
            public int compareLabels(String lhs, String rhs) { return lhs.toLowerCase().compareTo(rhs.toLowerCase()); }

            @Override
            @SuppressLint("DefaultLocale")
            public int compare(String lhs, String rhs) {
                return compareLabels(lhs, rhs);
            }
        });
        PackageManager packageManager = m().getPackageManager();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Column 1 is the package name. It stays the key when the package is not installed,
            // because no label can be read for it.
            String packageName = cursor.getString(1);
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                CharSequence label = packageManager.getApplicationLabel(applicationInfo);
                packageName = label.toString();
            } catch (PackageManager.NameNotFoundException e) {
                DtekUtils.logDebug(TAG, "App info not found for package: " + packageName, Log.DEBUG);
            }

            // Every row position is recorded under its label, so packages that share a label are
            // all kept.
            ArrayList<Integer> indexList = labelMap.get(packageName);
            if (indexList == null) {
                labelMap.addValue(packageName, cursor.getPosition());
            } else {
                indexList.add(cursor.getPosition());
            }
            cursor.moveToNext();
        }
        HashMap<String, StringBuffer> packageStatsMap = null;
        if (includeStats) {
            // Rows are sorted by package, then sensor, so each package's rows are contiguous. The
            // loop below depends on that to build one list per package.
            Cursor statsCursor = m().getContentResolver().query(PrivacyContract.PackageStats.CONTENT_URI, PackageStatsOverview.Columns.PROJECTION, null, null, "packageStats_packageName ,packageStats_sensor");
            boolean firstIteration = true;
            String lastPackage = "";
            String rowPackage = null;
            StringBuffer statsString = null;

            if (statsCursor != null) {
                packageStatsMap = new HashMap<String, StringBuffer>();
                statsCursor.moveToFirst();
                while (!statsCursor.isAfterLast()) {
                    rowPackage = statsCursor.getString(0);
                    // Worked example: rows (a,1), (a,3), (b,2) give a -> "1,3" and b -> "2".
                    if (rowPackage.equals(lastPackage)) {
                        if (statsString != null) {
                            statsString.append(',');
                        }
                    }
                    else {
                        // A package's buffer is stored when the next package starts, so the last
                        // group is stored after the loop.
                        if (!firstIteration) {
                            packageStatsMap.put(lastPackage, statsString);
                        }
                        statsString = new StringBuffer(64);
                    }
                    int sensor = statsCursor.getInt(1);
                    if (statsString != null) {
                        statsString.append(sensor);
                    }
                    statsCursor.moveToNext();
                    firstIteration = false;
                    lastPackage = rowPackage;
                }
                statsCursor.close();
            }
            // rowPackage stays null when the stats cursor is null or has no rows.
            if (rowPackage != null && statsString != null) {
                packageStatsMap.put(rowPackage, statsString);
            }
        }

        // Loop through the labelMap entries, each sub-list contains indexes of packages for the label
        // For each package look up its entry in the stats map and populate a row in the MatrixCursor
        // Each entry is removed from the labelMap once processed
        Iterator<Map.Entry<String, ArrayList<Integer>>> iterator = labelMap.entrySet().iterator();
        while (iterator.hasNext()) {
            ArrayList<Integer> packageIndexList = iterator.next().getValue();
            for (Integer packageIndex : packageIndexList) {
                // Rows are re-read by their first-pass positions, in label order.
                cursor.moveToPosition(packageIndex);
                String packageName = cursor.getString(1);

                // get all the package stats rows from the map for this package.
                StringBuffer packageStats;
                // Without includeStats no stats are read and sensors stays an empty string.
                if (includeStats) {
                    packageStats = packageStatsMap.get(packageName);
                } else {
                    packageStats = null;
                }
                String sensors = "";
                if (packageStats != null) {
                    sensors = packageStats.toString();
                }
                // Columns 0 and 2 of the source row are copied unchanged. The sensors value is a
                // comma list or "".
                Object[] rowObj = new Object[] {
                        cursor.getLong(0),
                        packageName,
                        cursor.getInt(2),
                        sensors
                };
                matrixCursor.addRow(rowObj);
            }
            iterator.remove();
        }
        return matrixCursor;
    }
}
