/*
 * Shows notification settings in two pager tabs, one listing apps and one listing sensor types,
 * with a spinner above them that applies one level to everything. The pager adapter creates the
 * two tab fragments and supplies their titles, and TabLayout builds its tabs from that adapter.
 * The set-all spinner starts at the stored global setting from DtekUtils. When a selection gets
 * through the spinner's resetNotificationPos check, the activity opens
 * NotificationsResetDialogFragment with that position instead of writing anything itself. The
 * spinner's listener is removed in onPause and attached again in onResume, and a telemetry stay
 * timer runs over the same span.
 */
package com.garrobex.privacydashboard.settings;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.Telemetry;
import com.garrobex.privacydashboard.widgets.NotificationSpinner;

/**
 * This Activity shows the apps and the sensor types in tabs and allows users to set
 * the notification for each of them.
 */

public class CustomNotificationsActivity extends FragmentActivity implements AdapterView.OnItemSelectedListener {
  private ViewPager viewPager;

  /**
   * Created once in onCreate. It keeps a reference to this activity so that getPageTitle can read
   * string resources.
   */
  private CustomNotificationsPagerAdapter pagerAdapter;
  private static final String logTag = CustomNotificationsActivity.class.getSimpleName();


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_settings_custom_notification);

    // The adapter is given the support fragment manager, which holds the two tab fragments that
    // getItem creates.
    pagerAdapter = new CustomNotificationsPagerAdapter(getSupportFragmentManager(), this);
    viewPager = (ViewPager) findViewById(R.id.tab_pager);
    viewPager.setAdapter(pagerAdapter);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setActionBar(toolbar);
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Opens on the apps tab, which is position 0 in getItem and getPageTitle.
    viewPager.setCurrentItem(0);

    TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
    // TabLayout builds one tab per page from the adapter's count and titles, so the adapter must
    // already be attached to the pager, as it is above.
    tabLayout.setupWithViewPager(viewPager);

    NotificationSpinner notificationsSetAllSpinner = (NotificationSpinner) findViewById(R.id.notification_set_all);
    // The spinner starts at the stored global level. onResume sets it and attaches the listener
    // again, so on first start this is done twice.
    int enabled = DtekUtils.getNotificationsSetting(this);
    notificationsSetAllSpinner.setNotificationPos(enabled, null);
    notificationsSetAllSpinner.setOnItemSelectedListener(this);
  }

  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    NotificationSpinner spinner = (NotificationSpinner) parent;


    // Only a false return from resetNotificationPos opens the dialog. The chosen position is
    // handed to the dialog, and no setting is written here.
    if (!spinner.resetNotificationPos(position, null)) {
      // Only take action if the position changed
      NotificationsResetDialogFragment.newInstance(position).show(getSupportFragmentManager(),
          null
      );
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  @Override
  public void onPause() {
    super.onPause();

    final NotificationSpinner notificationsSetAllSpinner = (NotificationSpinner) findViewById(R.id.notification_set_all);
    // With the listener cleared, selections made while the activity is paused never reach
    // onItemSelected.
    notificationsSetAllSpinner.setOnItemSelectedListener(null);
    Telemetry.endStayTimer();
  }

  @Override
  public void onResume() {
    super.onResume();

    NotificationSpinner notificationsSetAllSpinner = (NotificationSpinner) findViewById(R.id.notification_set_all);
    // Reads the stored level again every time the screen comes back, so the spinner matches it
    // before the listener is attached again.
    int enabled = DtekUtils.getNotificationsSetting(this);
    notificationsSetAllSpinner.setNotificationPos(enabled, null);
    notificationsSetAllSpinner.setOnItemSelectedListener(this);
    // Paired with endStayTimer in onPause, so the timer measures one visible stretch tagged with
    // this class name.
    Telemetry.startStayTimer(logTag);
  }

  /**
   * The adapter for the tabs.
   */
  public static class CustomNotificationsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Used only to reach string resources for the tab titles.
     */
    private CustomNotificationsActivity activity;

    public CustomNotificationsPagerAdapter(FragmentManager fm, CustomNotificationsActivity activity) {
      super(fm);
      this.activity = activity;
    }

    // Returns the fragment shown in the given tab.
    @Override
    public
    Fragment getItem(int i) {
      Fragment fragment;
      switch (i) {
        case 0:
          fragment = new NotificationsPackagesFragment();
          break;
        case 1:
          fragment = new NotificationsSensorsFragment();
          break;
        default:
          // Only positions 0 and 1 are reachable, because getCount() reports two tabs.
          fragment = null;
          break;
      }
      return fragment;
    }

    // Returns the number of tabs.
    @Override
    public int getCount() {
      return 2;
    }

    // Returns the title of the given tab.
    @Override
    public CharSequence getPageTitle(int position) {
      Resources resources = activity.getResources();
      // Any position other than 1 gets the apps title. Position 0 gives the apps title and
      // position 1 gives the sensor title, which matches getItem.
      if (position != 1) {
        return resources.getString(R.string.main_activity_apps_tab);
      } else {
        return resources.getString(R.string.main_activity_sensor_tab);
      }
    }

  }
}
