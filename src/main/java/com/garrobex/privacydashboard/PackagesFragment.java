/*
 * Shows installed apps from the notification overview provider as a sectioned list, plus a store
 * button that appears when the Play Store app is enabled. onActivityCreated shows the empty views,
 * starts LoadPackagesTask and updates the button. The task queries the provider off the UI thread,
 * resolves each package's label and icon, groups the entries by first letter, and then installs an
 * AppsGroupAdapter on the UI thread. Tapping a row opens PackageStatsActivity for that row's
 * package name.
 */
package com.garrobex.privacydashboard;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garrobex.privacydashboard.content.DashboardContract;

import java.util.ArrayList;
import java.util.HashMap;

public class PackagesFragment extends ListFragment {

    /**
     * Rebuilt each time a load finishes and set as the list adapter.
     */
    private AppsGroupAdapter adapter;

    /**
     * packageId is filled from the row's _id column, the package's id in the packages table.
     */
    public class AppEntry {
        public int packageId;
        public String packageName;
        public String label;
        public Drawable icon;
        public boolean hasNotifications;
        public int[] permissions;
        public boolean[] permissionGranted;
    }

    /**
     * Called from onActivityCreated and onResume, so the button follows the store app being
     * enabled or disabled while the user was away.
     */
    private void updatePlayStoreButton() {
        // Without a view there is no button to update, for example before onCreateView or after
        // the view is destroyed.
        if (getView() == null) {
            return;
        }
        View noActivePackagesView = getView();

        // When isGoogleServicesDisabled returns true, the button is left untouched.
        if (!DtekUtils.isGoogleServicesDisabled()) {
            View messageView = noActivePackagesView.findViewById(R.id.button);
            boolean playStoreInstalled;

            try {
                // A missing store package raises this exception, which is treated as the store
                // being absent and hides the button.
                playStoreInstalled = DtekUtils.isAppEnabled(getActivity(), "com.android.vending");
            } catch (IllegalArgumentException e) {
                DtekUtils.logError("PackagesFragment", "Google play market package (com.android.vending) not found", e);
                playStoreInstalled = false;
            }

            if (playStoreInstalled) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intentGPlayApp = new Intent(Intent.ACTION_MAIN);
                        intentGPlayApp.setPackage("com.android.vending");

                        Intent intentGPlayWWW = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store"));

                        // Tries to open the store app first; only if that cannot start does it
                        // fall back to the store web page.
                        if (!ActivityUtils.startActivitySafely(getActivity(), intentGPlayApp)) {
                            ActivityUtils.startActivitySafely(getActivity(), intentGPlayWWW);
                        }
                    }
                });
            } else {
                messageView.setVisibility(View.GONE);
                // Clearing the listener keeps the hidden button from holding a stale click
                // handler.
                messageView.setOnClickListener(null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_packages_list, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent launchIntent = new Intent();
        FragmentActivity activity = getActivity();
        launchIntent.setComponent(new ComponentName(activity, PackageStatsActivity.class));
        // Relies on the adapter returning AppEntry items, since AppsGroupAdapter is given only
        // AppEntry lists.
        AppEntry app = (AppEntry) (l.getAdapter()).getItem(position);
        launchIntent.putExtra("package", app.packageName);
        startActivity(launchIntent);

        Telemetry.logScreenEvent (Telemetry.AppScreenEvent.APP_APP_DETAILS_CLICKED, app.packageName, null, v, getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setDivider(null);
        // The empty views stay visible until the background load installs the adapter.
        DtekUtils.setEmptyViewsVisible(getView(), true);

        // The array is passed as the varargs array itself, which is why doInBackground can cast
        // its Object[] back to PackagesFragment[].
        new LoadPackagesTask().execute(new PackagesFragment[] {this});
        updatePlayStoreButton();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Telemetry.logScreenEvent (Telemetry.AppScreenEvent.APP_APPS_TAB_VISIBLE, null, null, getView(), getActivity());
        }
    }
    /**
     * The store button is re-evaluated on every onResume() call.
     */
    @Override
    public void onResume() {
        super.onResume();
        updatePlayStoreButton();
    }

    private class LoadPackagesTask extends AsyncTask {

        /**
         * Section titles in the order they are first seen in the cursor; sectionItems maps each
         * title to its entries in cursor order.
         */
        ArrayList<String> sectionHeaders;
        HashMap<String,ArrayList<AppEntry>> sectionItems;

        LoadPackagesTask() {
            sectionHeaders = new ArrayList<>();
            sectionItems = new HashMap<>();
        }

        protected PackagesFragment loadPackages(PackagesFragment... params) {
            String [] appsListProjection =
                    new String [] {
                            "_id",
                            "packageNotfOverview_packageName",
                            "packageNotfOverview_notf",
                    };

            // The task expects exactly one fragment; anything else yields null, which
            // displayPackages ignores.
            if(params.length != 1) {
                Log.d("PackagesFragment", "incorrect number of parameters, returning");
                return null;
            }

            PackagesFragment currentFragment = params[0];
            if(currentFragment == null) {
                return null;
            }
            // A fragment detached before the task runs has no context, so nothing is loaded.
            if(currentFragment.getContext() == null) {
                return null;
            }

            PackageManager packageManager = currentFragment.getContext().getPackageManager();

            try {
                Cursor statsCursor = currentFragment.getContext().getContentResolver().query(DashboardContract.PackageNotfOverview.uri, appsListProjection, null, null, null);
                if (statsCursor != null) {
                    // moveToFirst also reports whether there are rows; an empty result leaves both
                    // collections empty, and the adapter is still set with them.
                    if (statsCursor.moveToFirst()) {
                        int idCol = statsCursor.getColumnIndex ("_id");
                        int packageNameCol = statsCursor.getColumnIndex ("packageNotfOverview_packageName");
                        // The loop runs getCount times from the row moveToFirst selected,
                        // advancing with moveToNext at the end of each pass.
                        for (int rowIndex = 0; rowIndex < statsCursor.getCount(); rowIndex++) {
                            // Column 2 is the notification count in the projection; any positive
                            // value marks the app as having notifications.
                            boolean hasNotifications = statsCursor.getInt(2) > 0;
                            int packageId = statsCursor.getInt(idCol);
                            String packageName = statsCursor.getString(packageNameCol);
                            Drawable icon = null;
                            CharSequence label = null;

                            try {
                                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                                icon = packageManager.getApplicationIcon(applicationInfo);
                                label = packageManager.getApplicationLabel(applicationInfo);
                            } catch (PackageManager.NameNotFoundException e) {
                                DtekUtils.logDebug("PackagesFragment", "App info not found for package: " + packageName, Log.DEBUG);
                            }

                            AppEntry item = new AppEntry();
                            item.packageId = packageId;
                            item.packageName = packageName;
                            // When the package is not installed, label and icon stay null and the
                            // package name serves as the label.
                            item.label = label != null ? label.toString() : packageName;
                            item.icon = icon;
                            item.hasNotifications = hasNotifications;
                            item.permissions = SensorUtils.getSupportedSensorsForPackage (packageManager, packageName);

                            String sectionTitle;
                            if (label != null && label.length() > 0) {
                                // The section is the first character upper-cased, e.g. "maps" ->
                                // "M". An empty label falls back to the package name.
                                sectionTitle = label.subSequence(0, 1).toString().toUpperCase();
                            } else {
                                // For example, a package "com.example" with no label goes under
                                // "C".
                                sectionTitle = packageName.substring(0, 1).toUpperCase();
                            }

                            // Repeated titles are skipped, so each section header appears once.
                            if (!sectionHeaders.contains(sectionTitle)) {
                                sectionHeaders.add(sectionTitle);
                            }
                            ArrayList<AppEntry> itemsList = sectionItems.get(sectionTitle);
                            if (itemsList == null) {
                                itemsList = new ArrayList<>();
                                sectionItems.put(sectionTitle, itemsList);
                            }
                            itemsList.add(item);
                            statsCursor.moveToNext();
                        }
                    }
                    statsCursor.close();
                }
            }
            catch (RuntimeException e) {
                // The failure is logged and the fragment is still returned, so whatever was
                // collected before the error is shown.
                Log.w("PackagesFragment", "Runtime exception " + e.getMessage());
            }

            return params[0];
        }

        /**
         * Runs on the UI thread through onPostExecute, which is why it may set the list adapter
         * and change views.
         */
        protected void displayPackages(PackagesFragment fragment) {
            // Nothing is shown once the fragment or getContext() is gone.
            if (fragment != null && fragment.getContext() != null) {
                adapter = new AppsGroupAdapter(fragment.getContext(), fragment, R.layout.fragment_packages_sublist, sectionHeaders, sectionItems);

                setListAdapter(adapter);
                DtekUtils.setEmptyViewsVisible(getView(), false);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because execute received a PackagesFragment[]; loadPackages then
            // checks that it has exactly one element.
            return loadPackages((PackagesFragment[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            displayPackages((PackagesFragment)result);
        }
    }

}
