/*
 * Exercises AdvancedSafeguardActivity on an AppsDevice that installs packages with labels and
 * permissions. open sets the activity up and lets pending work settle. Helpers read the list
 * fragments' rows, the toolbar's sensor menu and the next started activity. Rows come from
 * laid-out child views, so a list yields only as many rows as it has room for; the fixed screen
 * qualifiers and an explicit layout call keep that count known. comeBack pauses and resumes the
 * screen, so state that can change while the user is away, such as the store app or the logging
 * preference, is checked again.
 */
package com.garrobex.privacydashboard.safeguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.Toolbar;

import com.garrobex.privacydashboard.AppsDevice;
import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.PackagesFragment;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SensorsFragment;
import com.garrobex.privacydashboard.content.StorageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The apps and sensors screen. The apps tab lists the stored apps in sections by first
 * letter, the sensors tab the tracked then the untracked sensors, the toolbar menu every tracked
 * sensor; each opens its details. An overlay leads to settings while event logging is off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppsAndSensorsScreenTest {
    /**
     * Built with the test object, so every test starts from its own device with only the packages
     * it installs.
     */
    private final AppsDevice device = new AppsDevice();

    /**
     * Opened from the main screen's apps button.
     */
    private ActivityController<AdvancedSafeguardActivity> controller;

    /**
     * settle runs after setup so the work the screen starts while it is created is done before any
     * rows are read.
     */
    private AdvancedSafeguardActivity open() {
        controller = Robolectric.buildActivity(AdvancedSafeguardActivity.class,
                new Intent(device.app, AdvancedSafeguardActivity.class)).setup();
        AppsDevice.settle();
        return controller.get();
    }

    /**
     * The user leaves the screen and comes back to it.
     */
    private void comeBack() {
        // Pause then resume replays what the screen does when the user returns; settle lets any
        // reload finish before assertions.
        controller.pause().resume();
        AppsDevice.settle();
    }

    /**
     * Looks the fragment up by class, because both tabs' fragments sit in the same fragment
     * manager; if none matches, the test fails with the class name.
     */
    private static ListView list(AdvancedSafeguardActivity activity, Class<? extends ListFragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return ((ListFragment) fragment).getListView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String started(AdvancedSafeguardActivity activity, String extra) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, so a click that opens nothing can be asserted.
        // getIntExtra yields -1 when the extra is absent, as for the settings screen.
        return intent == null ? null : intent.getComponent().getShortClassName() + " " + intent.getIntExtra(extra, -1);
    }

    /**
     * The texts of the rows the list shows, one string per row.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the children the ListView has laid out are visited, so rows off screen are
            // missing. Each row's texts are joined with spaces, giving for example "M Mail Maps"
            // for a section letter and its two apps.
            rows.add(String.join(" ", AppsDevice.texts(list.getChildAt(i))));
        }
        return rows;
    }

    private static Menu sensorMenu(AdvancedSafeguardActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The first ActionMenuView holding more than one item is taken as the sensor menu;
            // views with one item or none are skipped.
            if (child instanceof ActionMenuView && ((ActionMenuView) child).getMenu().size() > 1) {
                return ((ActionMenuView) child).getMenu();
            }
        }
        throw new AssertionError("no sensor menu");
    }

    @Test
    public void appsSensorsAndTheSensorMenuOpenTheirDetails() {
        device.install("com.example.maps", "Maps", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.CAMERA");
        device.install("com.example.mail", "Mail", "android.permission.READ_CONTACTS");
        AdvancedSafeguardActivity activity = open();

        ListView sections = list(activity, PackagesFragment.class);
        // Both labels start with M, so they share one section, with Mail before Maps in label
        // order.
        assertEquals(Arrays.asList("M Mail Maps"), rows(sections));
        // Maps shows the icons of its two granted sensors beside the hidden progress bar.
        ListView apps = sections.getChildAt(0).findViewById(R.id.appsList);
        assertEquals(3, ((ViewGroup) apps.getChildAt(1).findViewById(R.id.sensors_container)).getChildCount());
        // Child 1 of the inner list is Maps, the second app in its section. Clicking it starts the
        // package stats screen with the package name as the "package" extra.
        apps.performItemClick(apps.getChildAt(1), 1, 1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(".PackageStatsActivity com.example.maps",
                details.getComponent().getShortClassName() + " " + details.getStringExtra("package"));

        ((ViewPager) activity.findViewById(R.id.tab_pager)).setCurrentItem(1, false);
        AppsDevice.settle();
        ListView sensors = list(activity, SensorsFragment.class);
        // Laying the list out 10000 px tall makes it create a child view for all twelve rows,
        // which the screen height would otherwise cut short.
        sensors.layout(0, 0, sensors.getWidth(), 10000);
        assertEquals(Arrays.asList("Tracked", "App install", "Calendar", "Camera", "Contacts", "Location",
                "Messaging", "Microphone", "Phone", "Untracked", "Body sensors", "Storage"), rows(sensors));
        // Row 9 is the "Untracked" header, so clicking it starts nothing and started returns null.
        sensors.performItemClick(sensors.getChildAt(9), 9, 0);
        assertNull(started(activity, "sensor_type"));
        // Row 2 is Calendar and row 11, the last, is Storage from the untracked part; each opens
        // the sensor stats screen with its own sensor_type.
        sensors.performItemClick(sensors.getChildAt(2), 2, 2);
        assertEquals(".SensorStatsActivity 9", started(activity, "sensor_type"));
        sensors.performItemClick(sensors.getChildAt(11), 11, 0);
        assertEquals(".SensorStatsActivity 1002", started(activity, "sensor_type"));

        Menu menu = sensorMenu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // The menu lists only the tracked sensors, in the same order as the tab's tracked rows,
        // with no headers or untracked sensors.
        assertEquals(Arrays.asList("App install", "Calendar", "Camera", "Contacts", "Location", "Messaging",
                "Microphone", "Phone"), titles);
        // Item 2 is Camera, so this opens the sensor stats screen just as the Camera row would.
        menu.performIdentifierAction(menu.getItem(2).getItemId(), 0);
        assertEquals(".SensorStatsActivity 5", started(activity, "sensor_type"));
    }

    @Test
    public void appsAreGroupedBySortedInitialsAndSortedByLabelWithin() {
        // Zoom is installed first yet its section comes last, so sections and labels are sorted
        // rather than kept in install order; the lowercase chat still falls under C.
        device.install("com.example.zoom", "Zoom");
        device.install("com.example.chat", "chat");
        device.install("com.example.maps", "Maps");
        device.install("com.example.mail", "Mail");
        // A stored app that is no longer installed goes by its package name.
        StorageUtils.addPackage(device.app, 10999, "com.example.gone");

        // The stored-only app's package name starts with c, so it joins the C section after chat.
        assertEquals(Arrays.asList("C chat com.example.gone", "M Mail Maps", "Z Zoom"),
                rows(list(open(), PackagesFragment.class)));
    }

    @Test
    public void storeButtonShowsWithTheStoreAppAndFallsBackToTheStoreSite() {
        AdvancedSafeguardActivity activity = open();
        View button = activity.findViewById(R.id.button);
        // No store package is installed yet, so the button is hidden.
        assertEquals(View.GONE, button.getVisibility());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(device.app.getPackageManager()).installPackage(store);
        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store"));
        shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(site, resolveInfo("com.example.browser"));
        // The store package now exists but its main intent does not resolve, so the button shows
        // and its click opens the store site.
        comeBack();
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(site.getData(), shadowOf(activity).getNextStartedActivity().getData());

        Intent storeApp = new Intent(Intent.ACTION_MAIN).setPackage("com.android.vending");
        shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(storeApp, resolveInfo("com.android.vending"));
        // Resolving the store's main intent changes the next click without a comeBack, so the
        // button picks its target on every click.
        button.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN + " com.android.vending", started.getAction() + " " + started.getPackage());
    }

    /**
     * Only the activity's package and a name built from it are filled in, enough for the package
     * manager to report the intent as resolvable.
     */
    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    @Test
    public void overlayShowsWhileLoggingIsOffAndLeadsToSettings() {
        AdvancedSafeguardActivity activity = open();
        View overlay = activity.findViewById(R.id.text_disabled_events);
        assertEquals(View.GONE, overlay.getVisibility());

        // Logging is switched off by writing the preference directly. The overlay is checked on
        // return, hence comeBack before the assertion.
        DtekUtils.getPreferences(device.app, "com.garrobex.privacydashboard.PREFERENCES", 0).edit()
                .putBoolean("event_logging_enabled", false).commit();
        comeBack();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        // -1 is started's value for a missing extra: the settings screen is opened without a
        // sensor type.
        assertEquals(".settings.SettingsActivity -1", started(activity, "sensor_type"));
    }
}
