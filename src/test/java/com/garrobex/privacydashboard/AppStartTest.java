/*
 * Launches the main screen through SafeguardDevice and follows the intro that a first launch
 * starts for a result. Robolectric starts no activity by itself, so the test builds the intro and
 * hands its result back with receiveResult. The event_first_launch preference records whether the
 * intro was accepted. After each test, release() frees the device.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The launcher start. A first launch shows the intro, whose OK clears the first-launch flag
 * and leaves the main screen with its gauge, scan button and recommendations.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final SafeguardDevice device = new SafeguardDevice();

    @After
    public void tearDown() {
        device.release();
    }

    @Test
    public void firstLaunchShowsIntroWhoseOkLeadsToTheMainScreen() {
        ActivityController<SafeguardActivity> controller = device.launch();
        SafeguardActivity activity = controller.get();

        // The intro is started for a result, so the main screen learns whether it was accepted.
        ShadowActivity.IntentForResult intro = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(intro);
        assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
        introActivity.findViewById(R.id.gotItButton).performClick();
        assertTrue(introActivity.isFinishing());
        // The result arrives between pause and resume, as a device delivers it while the caller is
        // paused.
        controller.pause();
        shadowOf(activity).receiveResult(intro.intent, shadowOf(introActivity).getResultCode(),
                shadowOf(introActivity).getResultIntent());
        controller.resume();

        // The default of true means a missing flag fails this check. Only an explicit false,
        // written on OK, passes.
        assertFalse(DtekUtils.getPreferences(device.app, SafeguardDevice.PREFERENCES, 0)
                .getBoolean("event_first_launch", true));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.safeguardListFragment).isResumed());
        assertNotNull(activity.findViewById(R.id.gaugeView));
        // The scan on opening fills the recommendations and gives the scan button back.
        assertTrue(SafeguardDevice.await(() ->
                activity.findViewById(R.id.scanRecommendations).getVisibility() == View.VISIBLE));
        // Once the scan ends, the scan button shows its title again instead of the scanning text.
        assertEquals(device.string(R.string.safeguard_scan_device_title),
                ((TextView) activity.findViewById(R.id.scanDevice)).getText().toString());
        // Takes the screen down through its full lifecycle before teardown releases the device.
        controller.pause().stop().destroy();
    }

    @Test
    public void introLeftWithoutOkClosesTheAppKeepsTheFlagAndASeenIntroIsNotShownAgain() {
        ActivityController<SafeguardActivity> controller = device.launch();
        Intent intro = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // A cancelled result with no data, which is what leaving the intro without OK returns.
        shadowOf(controller.get()).receiveResult(intro, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
        // The flag stays true, so the intro would be offered again.
        assertTrue(DtekUtils.getPreferences(device.app, SafeguardDevice.PREFERENCES, 0)
                .getBoolean("event_first_launch", true));
        controller.pause().stop().destroy();

        // Once the intro is marked seen, a new launch starts nothing for a result.
        device.introSeen();
        controller = device.launch();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        controller.pause().stop().destroy();
    }
}
