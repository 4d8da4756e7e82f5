/*
 * Hosts SensitivePermissionFragment under a toolbar with an Up arrow. It also times how long the
 * user stays on the screen, from each onResume to the next onPause, under this class's tag.
 */
package com.garrobex.privacydashboard.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.Telemetry;

/**
 * Hosts SensitivePermissionFragment, the list where each supported sensor is marked as sensitive
 * or not. Up goes back to the settings screen through the parent named in the manifest.
 */
public class SensitivePermissionActivity extends FragmentActivity {
  private static final String logTag = SensitivePermissionActivity.class.getSimpleName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sensitive_permission);

    // The toolbar becomes the action bar, so getActionBar below returns it and the Up arrow
    // appears on it.
    setActionBar((Toolbar) findViewById(R.id.toolbar));
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // After a recreation the fragment manager restores the fragment itself.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(R.id.sensitive_permission_container, new SensitivePermissionFragment())
          .commit();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Ends the timer that onResume started, so each visible period is measured as one stay.
    Telemetry.endStayTimer();
  }

  @Override
  protected void onResume() {
    super.onResume();
    Telemetry.startStayTimer(logTag);
  }
}
