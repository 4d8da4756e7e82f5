/*
 * Tests IntroActivity on a 360x640 dp xhdpi screen. open() first checks that the manifest resolves
 * the activity. It then runs the activity to resumed and gives its window focus. click() idles the
 * main looper after each click, so page changes and button visibility settle before the
 * assertions. The first test walks the five pages with the arrows, jumps back by tapping a dot,
 * checks the dim feedback of a cancelled press and ends with Skip. The second checks the mirrored
 * order in Arabic. The third forces the no-Google-services path and takes each branch of the two
 * consent dialogs.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.garrobex.privacydashboard.widgets.PageIndicator;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The first-run intro as the main screen starts it: five pages turned with the arrows or the
 * dots, Skip on the first page and Got it on the last, and on devices without Google services
 * the two consent dialogs in front of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IntroActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private IntroActivity open() {
        Intent intent = new Intent(app, IntroActivity.class);
        // A null resolve means the activity is not declared in the manifest, and the test fails
        // here.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        // setup() takes the activity through create, start and resume; window focus is then given,
        // as on a device.
        return Robolectric.buildActivity(IntroActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether an animation was started on the view.
     */
    private static boolean animated(View view) {
        // Reads the animations recorded as started on the view through the shadow.
        return !shadowOf(view).getAnimations().isEmpty();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The view of the page at a pager position, as the pager's adapter tagged it.
     */
    private static View page(IntroActivity intro, int position) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". The
        // lookup is null for a page the pager has not created, so use this only for the current
        // page or a neighbour.
        Fragment fragment = intro.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.intro_pager + ":" + position);
        return fragment.getView();
    }

    @Test
    public void pagesTurnAndSkipEndsTheIntro() {
        IntroActivity intro = open();
        ViewPager pager = intro.findViewById(R.id.intro_pager);
        PageIndicator dots = intro.findViewById(R.id.page_indicator);
        // One page and one dot for each of the five positions.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, dots.getChildCount());
        assertEquals(0, pager.getCurrentItem());
        // The first page offers Skip and Next; Previous and Got it stay hidden.
        assertTrue(shown(intro, R.id.skipButton) && shown(intro, R.id.nextItem));
        assertFalse(shown(intro, R.id.previousItem) || shown(intro, R.id.gotItButton));
        assertTrue(animated(page(intro, 0).findViewById(R.id.safeguardlogo)));

        click(intro, R.id.nextItem);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, dots.getActiveMarkerIndex());
        assertTrue(shown(intro, R.id.previousItem));
        assertFalse(shown(intro, R.id.skipButton));
        // The page slides its picture in when it is selected.
        assertTrue(animated(page(intro, 1).findViewById(R.id.introMeterAndText)));

        // Three more clicks go from index 1 to the last index, 4, where Got it replaces Next.
        click(intro, R.id.nextItem);
        click(intro, R.id.nextItem);
        click(intro, R.id.nextItem);
        assertEquals(4, pager.getCurrentItem());
        assertTrue(shown(intro, R.id.gotItButton));
        assertFalse(shown(intro, R.id.nextItem));

        // Going back from the last page brings Next back and hides Got it.
        click(intro, R.id.previousItem);
        assertEquals(3, pager.getCurrentItem());
        assertFalse(shown(intro, R.id.gotItButton));
        assertTrue(shown(intro, R.id.nextItem));

        // A touch on the first dot goes back to the first page.
        View first = dots.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // x is the horizontal centre of dot 0 in the indicator's coordinates; y is a fixed 5 px.
        float x = (first.getLeft() + first.getRight()) / 2f;
        // A DOWN followed by an UP at the same point is a tap on dot 0.
        dots.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        dots.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(shown(intro, R.id.skipButton));
        // A press on a dot that a parent then takes over dims the dots only while it lasts.
        dots.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(intro.getColor(R.color.background_dim), ((ColorDrawable) dots.getBackground()).getColor());
        // CANCEL is what a parent that takes over the gesture sends; after another 400 ms the
        // color is back to 0, fully transparent.
        dots.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_CANCEL, x, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, ((ColorDrawable) dots.getBackground()).getColor());

        click(intro, R.id.skipButton);
        // Skip ends the intro with RESULT_OK and finishes the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
    }

    @Test
    @Config(qualifiers = "ar")
    public void rightToLeftPagesRunMirrored() {
        IntroActivity intro = open();
        ViewPager pager = intro.findViewById(R.id.intro_pager);
        assertEquals(4, pager.getCurrentItem());
        assertNotNull(page(intro, 4).findViewById(R.id.safeguardlogo));
        assertTrue(shown(intro, R.id.skipButton) && shown(intro, R.id.nextItem));
        assertFalse(shown(intro, R.id.previousItem));

        click(intro, R.id.nextItem);
        assertEquals(3, pager.getCurrentItem());
        assertTrue(animated(page(intro, 3).findViewById(R.id.introMeterAndText)));
        assertTrue(shown(intro, R.id.previousItem));
    }

    @Test
    public void withoutGoogleServicesTheConsentDialogsComeFirst() {
        // Set before open() so the activity takes the no-Google-services path from creation.
        ShadowSystemProperties.override("ro.product.google.services", "disabled");

        // Each open() builds a fresh activity, and getLatestAlertDialog returns the dialog shown
        // most recently.
        IntroActivity declined = open();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        // The explanation dialog cannot be dismissed with back; its negative button finishes the
        // activity.
        assertFalse(shadowOf(explanation).isCancelable());
        explanation.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.isFinishing());

        // Positive on the explanation leads to the permissions dialog, identified by its title;
        // negative there also finishes.
        IntroActivity cancelled = open();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog permissions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.introPermissionTitle), shadowOf(permissions).getTitle().toString());
        permissions.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());

        // Positive on both dialogs dismisses them and leaves the intro running on its first page,
        // with Skip shown.
        IntroActivity allowed = open();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        permissions = ShadowAlertDialog.getLatestAlertDialog();
        permissions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(permissions.isShowing());
        assertFalse(allowed.isFinishing());
        assertTrue(shown(allowed, R.id.skipButton));
    }
}
