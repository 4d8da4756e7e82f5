/*
 * Shows one card per heading, each holding a nested ListView of the apps that appsByHeading maps
 * to that heading. The constructor sorts the headings and routes clicks from every nested list to
 * the fragment's onListItemClick. getView inflates a new row on every call, queries the package
 * overview provider and closes the result, then sets the nested list's height to its item count
 * times a fixed tile height so all of its items fit.
 */
package com.garrobex.privacydashboard;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.privacydashboard.content.DashboardContract;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * One row per heading. Each row holds a nested ListView of the apps that appsByHeading maps to
 * that heading.
 */
public class AppsGroupAdapter extends ArrayAdapter<String> {
    private int layoutResId;
    private Context context;
    private ArrayList<String> headings;
    /**
     * Held by reference and read on every getView call, so later changes to the map show up the
     * next time rows are built.
     */
    HashMap<String, ArrayList<PackagesFragment.AppEntry>> appsByHeading;

    /**
     * A single listener shared by every nested list. Because it passes the nested ListView as
     * parent, the position is counted within that heading's list, not across all headings.
     */
    AdapterView.OnItemClickListener itemClickListener;

    private static final String TAG = AppsGroupAdapter.class.getSimpleName();

    public AppsGroupAdapter(final Context context, final PackagesFragment fragment, int textViewResourceId,
                            ArrayList<String> headings, HashMap<String, ArrayList<PackagesFragment.AppEntry>>
                                    appsByHeading) {
        super(context, textViewResourceId, headings);
        this.layoutResId = textViewResourceId;
        this.context = context;
        this.headings = headings;
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                fragment.onListItemClick((ListView) parent, view, position, id);
            }
        };
        this.appsByHeading = appsByHeading;
        // ArrayAdapter sorts the list it was given, which is the same object as headings, so
        // headings.get(position) in getView follows the sorted order.
        sort(new NameComparator());
    }



    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        String heading = headings.get(position);
        // The recycled view argument is ignored, so each call builds a fresh row with its own
        // nested adapter.
        View row = inflater.inflate(layoutResId, parent, false);
        TextView headingView = (TextView) row.findViewById(R.id.appsHeading);
        headingView.setText(heading);

        CardView packagesListView = (CardView)row.findViewById(R.id.packagesListView);

        ListView content = (ListView) row.findViewById(R.id.appsList);
        content.setOnItemClickListener(itemClickListener);
        DtekUtils.setEmptyViewsVisible(row, true);

        String[] appsProjection = {
                    "_id",
                    "packageNotfOverview_packageName",
                    "packageNotfOverview_notf" };

        try {
            // Any RuntimeException from the query is swallowed so the row is still built; the
            // cursor is closed straight away.
            Cursor appsCursor = context.getContentResolver().query(DashboardContract.PackageNotfOverview.uri,
                    appsProjection, null, null, null);
            if (appsCursor != null) {
                appsCursor.close();
            }
        } catch (RuntimeException e){
            // ignore
        }
        // Every heading must have an entry in appsByHeading. A missing one makes the size()
        // call below throw.
        content.setAdapter(new AppListAdapter(context, R.layout.packages_list_element, appsByHeading.get(heading), false));

        ViewGroup.LayoutParams params = content.getLayoutParams();
        // For example, a tile height of 72 px and three apps gives a list 216 px tall.
        params.height = (int)(context.getResources().getDimension(R.dimen.two_line_list_item_tile_height) *
                appsByHeading.get(heading).size());
        content.setLayoutParams(params);
        DtekUtils.setEmptyViewsVisible(row, false);
        return row;
    }



    /**
     * Natural String order, which is case-sensitive, so "Zeta" sorts before "alpha"; a non-String
     * item throws ClassCastException in compare.
     */
    protected class NameComparator implements Comparator {

        public int compareByName(String a, String b) {
            return a.compareTo(b);
        }

        @Override
        public int compare(Object a, Object b) {
            return compareByName((String)a, (String)b);
        }
    }
}
