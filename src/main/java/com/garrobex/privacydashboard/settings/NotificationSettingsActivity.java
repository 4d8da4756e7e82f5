package com.garrobex.privacydashboard.settings;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.Telemetry;
import com.garrobex.privacydashboard.widgets.NotificationSpinner;

/**
 * This Activity shows the notification settings and allows users to change them.
 */

public class NotificationSettingsActivity extends FragmentActivity implements AdapterView.OnItemSelectedListener {
  private static final String logTag = NotificationSettingsActivity.class.getSimpleName();
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_settings_notification);


    /** Set the toolbar */
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setActionBar(toolbar);
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /** Set up the default notification spinner to display the current global notification setting */
    NotificationSpinner spinner = (NotificationSpinner) findViewById(R.id.default_notification_spinner);
    int enabled = DtekUtils.getNotificationsSetting(this);
    spinner.setNotificationPos(enabled, null);
    // As in CustomNotificationsActivity, the stored position is set before the listener so the
    // initial selection is not treated as a change.
    spinner.setOnItemSelectedListener(this);

    /** Set up priority only notification switch */
    final SharedPreferences preferences = DtekUtils.getPreferences(this, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_MULTI_PROCESS);

    Switch priorityNotificationOnlySwitch = (Switch) findViewById(R.id.priority_only_notification_switch);
    // The resource default applies until the key is first written, which only happens when the
    // user taps the switch.
    priorityNotificationOnlySwitch.setChecked(preferences.getBoolean("priority_notification_only_enabled",
      getResources().getBoolean(R.bool.priorityOnlyEnabledByDefault)));
    // A click listener, not a checked-change listener, so the setChecked calls during setup never
    // write preferences or log telemetry.
    priorityNotificationOnlySwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // On click the switch has already toggled, so isChecked is the new state to store.
        boolean isChecked = ((Switch) v).isChecked();
        preferences.edit().putBoolean("priority_notification_only_enabled", isChecked).apply();
        Telemetry.logAppEvent(isChecked ? Telemetry.AppEvent.SETTINGS_EVENT_PRIORITY_ONLY_ENABLED : Telemetry.AppEvent.SETTINGS_EVENT_PRIORITY_ONLY_DISABLED);
      }
    });

    /** Set up sensitive permission notification switch */
    Switch sensitivePermissionNotificationSwitch = (Switch) findViewById(R.id.sensitive_permission_notification_switch);
    sensitivePermissionNotificationSwitch.setChecked(preferences.getBoolean(
      "sensitive_notification_enabled",
      getResources().getBoolean(R.bool.sensitivePermissionEnabledByDefault)));
    sensitivePermissionNotificationSwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean isChecked = ((Switch) v).isChecked();
        preferences.edit().putBoolean("sensitive_notification_enabled", isChecked).apply();

        Telemetry.logAppEvent(isChecked ? Telemetry.AppEvent.SETTINGS_EVENT_SENSITIVE_PERMISSION_ENABLED : Telemetry.AppEvent.SETTINGS_EVENT_SENSITIVE_PERMISSION_DISABLED);
      }
    });

    /** Set up weekly report notification switch */
    Switch excellentWeeklyReportNotifySwitch = (Switch) findViewById(R.id.excellent_weekly_report_notification_switch);
    excellentWeeklyReportNotifySwitch.setChecked(preferences.getBoolean("excellent_weekly_report_notification_enabled",
      getResources().getBoolean(R.bool.excellentWeeklyReportEnabledByDefault)));
    excellentWeeklyReportNotifySwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean isChecked = ((Switch) v).isChecked();
        preferences.edit().putBoolean("excellent_weekly_report_notification_enabled", isChecked).apply();

        Telemetry.logAppEvent(isChecked ? Telemetry.AppEvent.SETTINGS_EVENT_EXCELLENT_WEEKLY_REPORT_ENABLED : Telemetry.AppEvent.SETTINGS_EVENT_EXCELLENT_WEEKLY_REPORT_DISABLED);
      }
    });

    /** Set up mute notification switch */
    RelativeLayout muteSwitchLayout = (RelativeLayout) findViewById(R.id.notification_mute_layout);
    RelativeLayout channelSettingsLayout = (RelativeLayout) findViewById(R.id.notification_channel_settings);

    // The "notifications_mute_enabled" key is only read or written on pre-O devices; on O and
    // later this screen never touches it.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // For pre-API 26 (pre-Android O) devices we use an in-app toggle
      // Hide channel settings link, we don't need it
      channelSettingsLayout.setVisibility(View.GONE);

      Switch muteNotificationSwitch = (Switch) findViewById(R.id.notification_mute_switch);
      muteNotificationSwitch.setChecked(preferences.getBoolean("notifications_mute_enabled",
        getResources().getBoolean(R.bool.notificationMuteEnabledByDefault)));
      muteNotificationSwitch.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          boolean isChecked = ((Switch) v).isChecked();
          preferences.edit().putBoolean("notifications_mute_enabled", isChecked).apply();

          Telemetry.logAppEvent(isChecked ? Telemetry.AppEvent.SETTINGS_EVENT_NOTIFICATION_MUTE_ENABLED : Telemetry.AppEvent.SETTINGS_EVENT_NOTIFICATION_MUTE_DISABLED);
        }
      });
    } else {
      // For Android O (API 26+), hide the in-app switch to mute notifications
      // and link to the system notification settings of this app instead
      muteSwitchLayout.setVisibility(View.GONE);

      // bring up the system notification settings for this app
      findViewById(R.id.notification_channel_settings).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // EXTRA_APP_PACKAGE selects which app's system notification page opens; here it is this
          // app's own.
          Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getApplicationContext().getPackageName());
          startActivity(intent);
        }
      });
    }

    findViewById(R.id.custom_notification).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the tabbed per-app and per-sensor notification settings.
        final Intent intent = new Intent(NotificationSettingsActivity.this,
            CustomNotificationsActivity.class);
        startActivity(intent);
      }
    });

  }

  /**
   * This only handles the default notification setting.
   *
   * @param parent   The AdapterView where the selection happened.
   * @param view     The view within the AdapterView that was clicked.
   * @param position The position of the view in the adapter.
   * @param id       The row id of the item that is selected.
   */
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    NotificationSpinner spinner = (NotificationSpinner) parent;


    // A true result from resetNotificationPos means nothing is saved; otherwise the reset dialog
    // receives the new position.
    if (!spinner.resetNotificationPos(position, null)) {
      // Only take action if the position changed
      NotificationsResetDialogFragment.newInstance(position).show(getSupportFragmentManager(),
          null
      );
    }
  }


  public void onNothingSelected(AdapterView<?> parent) {
  }

  @Override
  public void onPause() {
    super.onPause();
    Telemetry.endStayTimer();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The custom screen may have changed the level meanwhile; as there, the stored position is
    // set first so the resulting selection is not taken for a user choice.
    ((NotificationSpinner) findViewById(R.id.default_notification_spinner))
        .setNotificationPos(DtekUtils.getNotificationsSetting(this), null);
    Telemetry.startStayTimer(logTag);
  }
}
