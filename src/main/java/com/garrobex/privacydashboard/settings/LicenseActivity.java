/*
 * Loads the bundled OpenSourceLicenses.txt asset into a text view line by line, sets up the
 * toolbar with an up button, and runs a telemetry stay timer between onResume and onPause.
 */
package com.garrobex.privacydashboard.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.Telemetry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LicenseActivity extends Activity {

  private static final String logTag = LicenseActivity.class.getSimpleName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings_license);

    // read open source license file in assets folder
    String licenseText = "";
    // try-with-resources closes the reader, and the asset stream inside it, even when a read
    // fails.
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(getAssets().open("OpenSourceLicenses.txt")))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // A newline follows every line, so lines "A" and "B" become "A\nB\n".
        licenseText += line + "\n";
      }
    } catch (IOException ex) {
      Log.w(logTag, "failed to read open source license text file");
      // Returning here leaves the text view unset and skips the toolbar setup below.
      return;
    }

    ((TextView) findViewById(R.id.license_textview)).setText(licenseText);

    // set up buttons in navigation bar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setActionBar(toolbar);
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

  }

  @Override
  public void onPause() {
    super.onPause();
    Telemetry.endStayTimer();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Started here and ended in onPause, so each visible stretch is timed under this class name.
    Telemetry.startStayTimer(logTag);
  }
}
