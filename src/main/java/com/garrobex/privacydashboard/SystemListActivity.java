package com.garrobex.privacydashboard;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * All safeguards in three grids: the problematic ones, the good ones and the unsupported ones.
 * Each grid is a SystemGridFragment in the layout and hides itself when it has no items.
 */
public class SystemListActivity extends Activity {
    private static final String TAG = SystemListActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_list);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Telemetry.logScreenEvent(Telemetry.AppScreenEvent.APP_SYSTEM_LIST_VISIBLE, null, null, null, this);
        Telemetry.startStayTimer(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Telemetry.endStayTimer();
    }
}
