/*
 * Shows the inherited SystemGridFragment grid with its filterMode set to
 * SafeguardManager.ListCategory.PROBLEMATIC.
 */
package com.garrobex.privacydashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.privacydashboard.safeguard.SafeguardManager;

public class ProblematicSafeguardListFragment extends SystemGridFragment {
    private static final String TAG = ProblematicSafeguardListFragment.class.getSimpleName();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // filterMode is assigned before super.onCreateView so the superclass builds its view with
        // this category already set.
        filterMode = SafeguardManager.ListCategory.PROBLEMATIC;
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
