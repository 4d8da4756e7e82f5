package com.garrobex.callout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.ServiceHost;
import com.garrobex.privacydashboard.UsageTrackerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The one-time coach marks of the usage tracker: each opening of the screen shows the next one
 * not yet seen, as a callout over its anchor that a touch dismisses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalloutTest {
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.tearDown();
    }

    /**
     * Opens the usage tracker as the sensor screen does and returns the callout layer it adds,
     * or null.
     */
    private CalloutOverlay openTracker() {
        Intent intent = new Intent(host.app, UsageTrackerActivity.class)
                .putExtra("sensor_type", 1).putExtra("package", "com.example.snoop");
        Activity activity = Robolectric.buildActivity(UsageTrackerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof CalloutOverlay ? (CalloutOverlay) last : null;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachCoachMarkShowsOnceInTurn() {
        int[] texts = {R.string.event_filter_desc, R.string.sensitive_permission_coachmark,
                R.string.sensitive_permission_state_coachmark, R.string.sensitive_permission_sensitivity_coachmark};
        for (int text : texts) {
            CalloutOverlay overlay = openTracker();
            assertEquals(host.app.getString(text), overlay.getVisibleCallout().getText().toString());
            CalloutView callout = (CalloutView) overlay.getChildAt(0);
            assertEquals(View.VISIBLE, callout.getVisibility());
            assertTrue(callout.getHeight() > 0);

            // A touch on the bubble, or beside it, puts it away.
            int[] where = new int[2];
            (text == texts[0] ? callout : overlay).getLocationInWindow(where);
            tap(overlay.getRootView(), where[0] + callout.getWidth() / 2f,
                    where[1] + (text == texts[0] ? callout.getHeight() / 2f : overlay.getHeight() - 10));
            assertNull(overlay.getVisibleCallout());
            assertEquals(0, overlay.getChildCount());
        }
        assertNull(openTracker());
    }

    @Test
    public void calloutStaysInsideAndItsArrowFollowsTheAnchor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View anchor = new View(activity);
        content.addView(anchor, new FrameLayout.LayoutParams(100, 50));
        anchor.setTranslationY(800);
        CalloutOverlay overlay = new CalloutOverlay(activity);
        content.addView(overlay);
        overlay.showCallout(new CalloutBuilder(anchor, "Text"));
        shadowOf(Looper.getMainLooper()).idle();
        CalloutView callout = (CalloutView) overlay.getChildAt(0);

        // Above its anchor, below it, then above again: the arrow points down, up, then down.
        float[][] steps = {{800, 0}, {0, 180}, {800, 0}};
        for (float[] step : steps) {
            anchor.setTranslationY(step[0]);
            callout.onGlobalLayout();
            assertEquals(step[1], callout.getChildAt(0).getRotation(), 0);
        }

        // No room above and none below: the callout is centred in its parent.
        anchor.setTranslationY(0);
        anchor.setLayoutParams(new FrameLayout.LayoutParams(100, overlay.getMeasuredHeight() - 40));
        shadowOf(Looper.getMainLooper()).idle();
        callout.onGlobalLayout();
        assertEquals(overlay.getMeasuredHeight() / 2 - callout.getHeight(), callout.getY(), 0);
    }

    @Test
    public void calloutWithoutTextIsRefused() {
        CalloutOverlay overlay = new CalloutOverlay(host.app);
        try {
            overlay.showCallout(new CalloutBuilder(overlay, ""));
            fail();
        } catch (IllegalStateException expected) {
            assertNull(overlay.getVisibleCallout());
        }
    }
}
