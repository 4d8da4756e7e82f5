/*
 * Shows the system safeguard grid filtered to the GOOD category, reusing the parent fragment's
 * view.
 */
package com.garrobex.privacydashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.privacydashboard.safeguard.SafeguardManager;

public class GoodSafeguardListFragment  extends SystemGridFragment {
    private static final String TAG = "GoodSafeguardListFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Set before the parent builds its view, so the parent sees the filter.
        filterMode = SafeguardManager.ListCategory.GOOD;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
