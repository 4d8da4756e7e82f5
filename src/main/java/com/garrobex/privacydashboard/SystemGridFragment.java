/*
 * Shows a grid of protection items from the shared SafeguardManager, filtered by filterMode and
 * sorted by category, sub key and name. The fragment registers as a listener with the manager in
 * onCreate and unregisters in onDestroy. In between, onResume builds a fresh adapter over the
 * manager's item list and asks the manager to load items. Each onStateChanged callback re-sorts
 * the adapter and hides the whole view while it has no items. Grid clicks are forwarded to the
 * manager with the position and the filter.
 */
package com.garrobex.privacydashboard;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.garrobex.privacydashboard.safeguard.SafeguardItem;
import com.garrobex.privacydashboard.safeguard.SafeguardManager;
import com.garrobex.privacydashboard.widgets.NoScrollGridView;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Displays a list of system data protection items and their status.
 */

public class SystemGridFragment extends Fragment implements AdapterView.OnItemClickListener,
        SafeguardItem.ItemChangeListener {

    private static final String logTag = SystemGridFragment.class.getSimpleName();

    /**
     * Protected so subclasses can choose the category; the default is INVALID.
     */
    protected SafeguardManager.ListCategory filterMode = SafeguardManager.ListCategory.INVALID;

    protected ArrayAdapter<SafeguardItem> adapter;

    private NoScrollGridView gridView;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DtekUtils.logDebug(logTag, "onCreate", Log.DEBUG);
        registerListener();

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_system_grid, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SafeguardManager.getInstance(getActivity()).removeListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SafeguardManager.getInstance(getActivity()).onItemClicked(getActivity(), position, filterMode);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view is hidden rather than showing an empty grid: an empty list sets the root to
        // GONE.
        ArrayList<SafeguardItem> items = SafeguardManager.getInstance(getActivity()).getItems(filterMode);

        rootView = getView();
        if (rootView != null) rootView.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);

        // A new adapter is made on each resume, so the grid shows the list the manager returns at
        // that moment.
        adapter = new SystemItemAdapter(getActivity(), R.layout.system_list_element, items);
        adapter.sort(new ItemComparator());
        gridView = (NoScrollGridView) getView().findViewById(R.id.gridView);
        // Attached even when empty, so items that the load below adds reach the grid.
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        // Later changes arrive through onStateChanged, which re-sorts and refreshes.
        SafeguardManager.getInstance(getActivity()).loadItems(getActivity());

        // Sorted again after loading, so items that loadItems adds before it returns are in order
        // too.
        if (adapter != null) adapter.sort(new ItemComparator());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void registerListener()
    {
        SafeguardManager.getInstance(getActivity()).addListener(this);
    }

    @Override
    public void onStateChanged(SafeguardItem safeguardItem) {
        // Callbacks that arrive before the first onResume find no adapter and are dropped.
        if (adapter != null) {
            adapter.sort(new ItemComparator());
            adapter.notifyDataSetChanged();
            rootView = getView();
            if (rootView != null)
                rootView.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    protected class ItemComparator implements Comparator {

        /**
         * Sub keys break ties only when both items have one; a null sub key on either side skips
         * straight to the names. Names are compared as resolved strings, so the order follows the
         * current locale's text, and getString needs the fragment to be attached.
         */
        public int compareItems(SafeguardItem a, SafeguardItem b) {
            int result = a.getCategoryKey().compareTo(b.getCategoryKey());
            if (result == 0 && a.getSubKey() != null && b.getSubKey() != null) {
                result = a.getSubKey().compareTo(b.getSubKey());
            }
            if (result == 0) {
                result = getString(a.getNameRes()).compareTo(getString(b.getNameRes()));
            }
            return result;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareItems((SafeguardItem) lhs, (SafeguardItem) rhs);
        }

    }
}
