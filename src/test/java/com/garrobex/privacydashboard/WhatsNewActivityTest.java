/*
 * Robolectric test that drives the what's-new pager from launch to finish. It first resolves the
 * activity through the package manager and builds it with window focus. It then checks the page
 * count, the first-page animation and that Back does not end it. Two next clicks reach the last
 * page, where Got it sets RESULT_OK and finishes the activity.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The what's-new pager, declared in the manifest and started on its own: three pages, Back
 * kept, Got it on the last page ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WhatsNewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Drains work the click posted to the main looper, so page changes and visibility updates
        // have run before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True once any animation has been started on the view, as recorded by its Robolectric shadow.
     */
    private static boolean animated(View view) {
        return !shadowOf(view).getAnimations().isEmpty();
    }

    @Test
    public void pagesTurnAndGotItEndsIt() {
        Intent intent = new Intent(app, WhatsNewActivity.class);
        // resolveActivity returns null when the manifest does not declare WhatsNewActivity, so
        // this fails first in that case.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        ViewPager pager = whatsNew.findViewById(R.id.whats_new_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The first page slides its meter in once the window has focus.
        assertTrue(animated(whatsNew.findViewById(R.id.introMeterAndText)));
        assertEquals(View.VISIBLE, whatsNew.findViewById(R.id.skipButton).getVisibility());

        // Back on the first page must leave the activity open.
        whatsNew.onBackPressed();
        assertFalse(whatsNew.isFinishing());

        // Two clicks move the pager from page 0 to page 2, the last of three, where the next
        // control is gone and Got it takes over.
        click(whatsNew, R.id.nextItem);
        click(whatsNew, R.id.nextItem);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, whatsNew.findViewById(R.id.nextItem).getVisibility());
        click(whatsNew, R.id.gotItButton);
        assertEquals(Activity.RESULT_OK, shadowOf(whatsNew).getResultCode());
        assertTrue(whatsNew.isFinishing());
    }
}
