/*
 * Checks, on a 360x640 dp xhdpi screen, that two quick taps on the usage tracker's timeline open a
 * list of the recorded uses. It records uses through UsageTrackerTest.locationUses and opens the
 * tracker with that class's intent. It then sends two synthetic taps, starts the activity named in
 * the intent the tracker fired, and compares each row's joined texts with the expected time,
 * duration and state.
 */
package com.garrobex.privacydashboard.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garrobex.privacydashboard.AppsDevice;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.UsageTrackerActivity;
import com.garrobex.privacydashboard.UsageTrackerTest;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A double tap on the usage tracker's timeline lists the raw stored uses of the sensor by the
 * app, oldest first, with their time, duration and state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RawEventListTest {
    private final AppsDevice device = new AppsDevice();

    /**
     * Presses and releases at the view's centre with the release 50 ms after the press; both
     * events carry the given down time as their gesture start.
     */
    private static void tap(View view, long downTime) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void doubleTapOnTheTimelineListsTheRawUses() {
        long[] times = UsageTrackerTest.locationUses(device);
        UsageTrackerActivity tracker = device.start(UsageTrackerActivity.class, UsageTrackerTest.trackerIntent(device));
        View timeline = tracker.findViewById(R.id.timeline);
        long now = SystemClock.uptimeMillis();
        tap(timeline, now);
        // The second press comes 150 ms after the first and 100 ms after its release, so the pair
        // reads as one double tap rather than two single taps.
        tap(timeline, now + 150);
        AppsDevice.settle();

        // Robolectric records the activities a screen starts without launching them; this takes
        // the oldest recorded intent, which must name the list screen.
        Intent intent = shadowOf(tracker).getNextStartedActivity();
        assertEquals(UsageListActivity.class.getName(), intent.getComponent().getClassName());
        UsageListActivity list = device.start(UsageListActivity.class, intent);
        ListView rows = list.getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(String.join(" ", AppsDevice.texts(rows.getChildAt(i))));
        }
        DateFormat format = DateFormat.getDateTimeInstance();
        // Rows follow the order of times, with durations 5000, 0 and 2000 ms, each in the Finish
        // state.
        assertEquals(Arrays.asList(format.format(times[0]) + " 5000 Finish", format.format(times[1]) + " 0 Finish",
                format.format(times[2]) + " 2000 Finish"), texts);
    }
}
