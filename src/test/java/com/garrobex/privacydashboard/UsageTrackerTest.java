/*
 * Tests UsageTrackerActivity on an AppsDevice that installs apps and writes sensor events and
 * track points. locationUses() builds three location uses, trackerIntent() opens the screen on
 * them, and page() reads the view of the fragment the pager's adapter holds at a position. The
 * tests drive the screen through its buttons, menu, lifecycle, recreation and new intents. Between
 * steps they settle the device so that background reads and posted work finish before anything is
 * read. Touch mode is reset after each test because the instrumentation shares it across tests.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garrobex.privacydashboard.content.StorageUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The usage tracker shows one app's uses of one sensor on a timeline and a page per group of
 * uses close in time, with the time, kind, duration and place of each; a filter narrows it to
 * foreground or background uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UsageTrackerTest {
    /**
     * A new device for each test; device.now anchors every event time.
     */
    private final AppsDevice device = new AppsDevice();

    /**
     * Maps used location in the foreground 3 h ago for 5 s (with a fix at 1.5, 2.5), a minute
     * later in the background, and again in the background 10 minutes ago for 2 s. Returns the
     * three event times.
     */
    public static long[] locationUses(AppsDevice device) {
        // The returned id is what event() takes to attribute uses to this app.
        long maps = device.install("com.example.maps", "Maps", "android.permission.ACCESS_FINE_LOCATION");
        // 3 h ago, 2 h 59 min ago and 10 min ago: the first two are a minute apart and form one
        // group, and the third is alone, which gives the two pages asserted below.
        long[] times = {device.now - 3 * AppsDevice.HOUR, device.now - 3 * AppsDevice.HOUR + AppsDevice.MINUTE,
                device.now - 10 * AppsDevice.MINUTE};
        // Sensor 1, duration in milliseconds, true for foreground; the returned event id is what
        // trackPoint() attaches the fix to.
        long first = device.event(maps, 1, times[0], 5000, true);
        device.event(maps, 1, times[1], 0, false);
        device.event(maps, 1, times[2], 2000, false);
        device.trackPoint(first, 1.5, 2.5, times[0]);
        return times;
    }

    /**
     * Opened as a row of the sensor's or the app's details opens it.
     */
    public static Intent trackerIntent(AppsDevice device) {
        // Sensor type 1 matches the events locationUses() writes.
        return new Intent(device.app, UsageTrackerActivity.class).putExtra("sensor_type", 1)
                .putExtra("package", "com.example.maps");
    }

    /**
     * Leaves the host as the next test expects it, out of touch mode.
     */
    @After
    public void leaveTouchMode() {
        // Touch mode belongs to the whole instrumentation, so without this reset it would carry
        // into the next test.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    private static View page(UsageTrackerActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The fragment's view is null until the adapter has created that page.
        return ((UsageTrackerAdapter) pager.getAdapter()).getFragment(position).getView();
    }

    private String time(long millis) {
        return DtekUtils.formatDateTime(device.app, millis);
    }

    @Test
    public void showsAPagePerGroupOfUsesWithItsPlaceAndLeadsOn() {
        long[] times = locationUses(device);
        // A finger works the screen, so it is in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        UsageTrackerActivity activity = device.start(UsageTrackerActivity.class, trackerIntent(device));

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The screen opens on the latest group, page 1 of 2, so previous is enabled and next is
        // not.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("prev true next false", "prev " + activity.findViewById(R.id.previousItem).isEnabled()
                + " next " + activity.findViewById(R.id.nextItem).isEnabled());
        // The latest page holds only the 2 s background use, which has no track point.
        assertEquals(Arrays.asList(time(times[2]), "Background access", "Duration:", "2 seconds", "No location",
                "1 times"), AppsDevice.texts(page(activity, 1)));
        // Opening the screen first broadcasts a view action carrying sensor id 1.
        Intent viewed = shadowOf(device.app).getBroadcastIntents().get(0);
        assertEquals("com.garrobex.privacydashboard.NotificationManager.ACTION_VIEW", viewed.getAction());
        assertEquals(1, viewed.getIntExtra("com.garrobex.privacydashboard.NotificationManager.EXTRA_SENSOR_ID", -1));

        activity.findViewById(R.id.previousItem).performClick();
        // Settling lets the pager's scroll to page 0 finish.
        AppsDevice.settle();
        assertEquals(0, pager.getCurrentItem());
        List<String> first = AppsDevice.texts(page(activity, 0));
        assertEquals(Arrays.asList(time(times[0]), "Foreground access", "Duration:", "5 seconds", "1.5, 2.5"),
                first.subList(0, 5));

        // The address service's answer replaces the coordinates.
        Intent lookup = shadowOf(device.app).getNextStartedService();
        // Other services may be started first, so the queue is drained until the location name
        // service's start; if that never comes, the loop ends in a NullPointerException.
        while (!LocationNameService.class.getName().equals(lookup.getComponent().getClassName())) {
            lookup = shadowOf(device.app).getNextStartedService();
        }
        Location location = lookup.getParcelableExtra("location");
        // The answer is matched to the page by the Location's toString(). It is sent with that
        // permission, so only a receiver holding it gets it.
        device.app.sendBroadcast(new Intent("com.garrobex.privacydashboard.ACTION_LOCATION_ADDRESS")
                .putExtra("location", "1 Main St").putExtra("locationHashKey", location.toString())
                .putExtra("result", Activity.RESULT_OK), "com.garrobex.privacydashboard.ACCESS_INTERNAL_DATA");
        AppsDevice.settle();
        assertEquals("1 Main St", ((TextView) page(activity, 0).findViewById(R.id.location)).getText().toString());

        activity.findViewById(R.id.appInfoButton).performClick();
        Intent appInfo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.example.maps",
                appInfo.getAction() + " " + appInfo.getData());
    }

    @Test
    public void filterRestartsTheScreenWhosePagesShowOnlyTheChosenUses() {
        long[] times = locationUses(device);
        UsageTrackerActivity activity = device.start(UsageTrackerActivity.class, trackerIntent(device));
        // Choosing item 2 in the filter dialog becomes events_filter 2 in the restart intent.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().setItemChecked(2, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppsDevice.settle();
        // Applying the filter finishes this screen and starts a new one with the filter in its
        // intent.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, restart.getIntExtra("events_filter", 0));

        // Background uses only: the foreground use and its place are left out of every page.
        activity = device.start(UsageTrackerActivity.class, restart);
        // Still two pages: the 2 h 59 min use stays in the first group and the 10 min use in the
        // second.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(Arrays.asList(time(times[1]), "Background access", "No location"),
                Arrays.asList(AppsDevice.texts(page(activity, 0)).get(0), AppsDevice.texts(page(activity, 0)).get(1),
                        ((TextView) page(activity, 0).findViewById(R.id.location)).getText().toString()));
        assertEquals(time(times[2]), AppsDevice.texts(page(activity, 1)).get(0));
    }

    @Test
    public void statusTellsHowLongTheAppLeftTheSensorUnusedWhenShowingAllUses() {
        long maps = device.install("com.example.maps", "Maps", "android.permission.ACCESS_FINE_LOCATION");
        // Installed 30 days ago, with the one use 20 days and 1 hour ago, so the status reports 20
        // whole days.
        StorageUtils.updateInstallTimestamp(device.app, device.now - 30 * AppsDevice.DAY);
        device.event(maps, 1, device.now - 20 * AppsDevice.DAY - AppsDevice.HOUR, 0, true);

        TextView status = device.start(UsageTrackerActivity.class, trackerIntent(device)).findViewById(R.id.sensor_status);
        assertEquals("Maps has not used Location for 20 days", status.getText().toString());
        // With a filter set, here 1, the status gives the short no-event text in place of the day
        // count.
        status = device.start(UsageTrackerActivity.class, trackerIntent(device).putExtra("events_filter", 1))
                .findViewById(R.id.sensor_status);
        assertEquals(device.app.getString(R.string.usage_tracker_activity_sensor_no_event_short_desc),
                status.getText().toString());
    }

    @Test
    public void usesReadWhileTheScreenIsLeftShowOnReturn() {
        locationUses(device);
        // The paused executor holds AsyncTask work until runAll(), so the test decides when the
        // query and the reading of its rows happen.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            ActivityController<UsageTrackerActivity> controller =
                    Robolectric.buildActivity(UsageTrackerActivity.class, trackerIntent(device)).setup();
            // The query has ended and the reading of its rows waits when the user leaves.
            background.runAll();
            // Idling the main looper delivers the query's result and queues the reading of its
            // rows, so the pause arrives before that reading runs.
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause();
            background.runAll();
            controller.resume();
            AppsDevice.settle();
            assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.pager)).getAdapter().getCount());
        } finally {
            // Restored in finally, so later tests get the default executor even if an assertion
            // fails.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    @Test
    public void aTurnedScreenKeepsItsPageAndHoldsOnlyItsOwnPages() {
        locationUses(device);
        ActivityController<UsageTrackerActivity> controller =
                Robolectric.buildActivity(UsageTrackerActivity.class, trackerIntent(device)).setup();
        AppsDevice.settle();
        // recreate() destroys the activity and builds it again from its saved state, as a rotation
        // would.
        controller.recreate();
        AppsDevice.settle();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        // After recreation the screen is still on page 1 of 2, and the pager holds only 2 page
        // views, none left over from the destroyed activity.
        assertEquals("page 1 of 2, prev true, 2 shown", "page " + pager.getCurrentItem() + " of "
                + pager.getAdapter().getCount() + ", prev " + controller.get().findViewById(R.id.previousItem).isEnabled()
                + ", " + pager.getChildCount() + " shown");
    }

    @Test
    public void anotherAppsUsesOpenedOnTheScreenTakeThatAppsTrust() {
        locationUses(device);
        // Sensitivity 1 for sensor 1 and trust 1 for Maps; Notes gets no trust setting.
        StorageUtils.setSensorSensitivity(device.app, 1, 1);
        StorageUtils.setPackageTrustStatus(device.app, StorageUtils.queryPackageId(device.app, "com.example.maps"), 1);
        long notes = device.install("com.example.notes", "Notes", "android.permission.ACCESS_FINE_LOCATION");
        device.event(notes, 1, device.now - AppsDevice.HOUR, 0, false);
        ActivityController<UsageTrackerActivity> controller =
                Robolectric.buildActivity(UsageTrackerActivity.class, trackerIntent(device)).setup();
        AppsDevice.settle();

        // newIntent reuses the open screen for Notes. Its spinner must show Notes' own trust at
        // position 0, and its use is labelled as sensitive access rather than taking Maps' trust.
        controller.newIntent(trackerIntent(device).putExtra("package", "com.example.notes"));
        AppsDevice.settle();
        assertEquals(0, ((Spinner) controller.get().findViewById(R.id.package_trust_spinner)).getSelectedItemPosition());
        assertEquals(device.app.getString(R.string.usage_tracker_activity_sensor_access_sensitive),
                AppsDevice.texts(page(controller.get(), 0)).get(1));
    }
}
