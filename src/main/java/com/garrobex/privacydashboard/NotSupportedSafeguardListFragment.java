/*
 * Shows the system grid limited to safeguards in the NOT_SUPPORTED category, by setting the
 * inherited filterMode before the superclass builds the view.
 */
package com.garrobex.privacydashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.privacydashboard.safeguard.SafeguardManager;

public class NotSupportedSafeguardListFragment extends SystemGridFragment {
    private final static String TAG = "NotSupportedSafeguardListFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        filterMode = SafeguardManager.ListCategory.NOT_SUPPORTED;
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
