/*
 * Robolectric tests of the telemetry path from the app to the binder that TelemetryHost plays.
 * Each test makes a fresh TelemetryHost and usually installs the service before starting the app.
 * Events come either from running the licence screen through its lifecycle, which yields a stay
 * event, or from building and sending a custom event directly. Checks use the service's recorded
 * bundles, the exact counts from await, and the ResultCode a send returns. tearDown clears the
 * telemetry statics so that the next test starts the app anew.
 */
package com.garrobex.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.garrobex.privacydashboard.settings.LicenseActivity;
import com.garrobex.telemetry.event.AppInfo;
import com.garrobex.telemetry.event.CustomEventBuilder;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's events reach the outside telemetry service from the app's start, and the gates
 * in front of it (consent, the service's refusals, a missing service).
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private TelemetryHost host;

    @Before
    public void setUp() {
        host = new TelemetryHost();
    }

    @After
    public void tearDown() {
        TelemetryHost.forgetApp();
    }

    /** Opens the licence screen from settings and closes it again. */
    private void openAndCloseScreen() {
        // Each call runs the activity from setup to destroy and yields one stay event.
        Robolectric.buildActivity(LicenseActivity.class).setup().pause().stop().destroy();
    }

    @Test
    public void screenStayReachesService() {
        // The service is installed before the start so that the client can bind to it right away.
        host.installService();
        host.startApp();

        openAndCloseScreen();

        assertTrue(host.await(1));
        assertEquals("com_garrobex_privacydashboard", host.events.get(0).getString("appname"));
        assertEquals("1.0", host.events.get(0).getString("appversion"));
        Map<String, Object> data = host.data(0);
        assertEquals("onCustomEvent", data.get("eventid"));
        assertEquals("TimeStayOnActivity", data.get("eventDesc"));
        assertEquals("LicenseActivity", data.get("ActivityName"));
        assertEquals("5f2b9c01d3e4a677", data.get("DeviceId"));
        assertTrue((Long) data.get("eventDuration") >= 0);
        // appname and appversion travel at the bundle's top level, not inside event_data.
        assertFalse(data.containsKey("appname"));
        // The client also starts the service, not only binds to it.
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(TelemetryClient.createServiceIntent().getComponent(), started.getComponent());
    }

    @Test
    public void consentOffOnAskingBrandSendsNothingUntilGranted() {
        host.installService();
        // On this brand consent starts off, so nothing may go out until the acceptance broadcast
        // arrives.
        ShadowBuild.setBrand("blackberry");
        host.startApp();

        openAndCloseScreen();
        host.settle();
        assertTrue(host.events.isEmpty());

        // The permission is granted first so that the acceptance broadcast is taken.
        shadowOf(host.app).grantPermissions("com.garrobex.ddt.permission.SET_TELEMETRY_CONSENT");
        host.app.sendBroadcast(new Intent("com.garrobex.ddt.intent.TELEMETRY_ACCEPTANCE")
                .addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        openAndCloseScreen();
        assertTrue(host.await(1));
        assertEquals("LicenseActivity", host.data(0).get("ActivityName"));
    }

    @Test
    public void serviceRefusalsStopLaterSends() throws Exception {
        host.installService();
        host.startApp();

        // Restriction: it holds back events only in a managed profile, until the admin allows them.
        host.answer = -3;
        // A refusal takes effect on the send after the one it answers: this send still returns
        // NO_ERROR and reaches the service, which answers -3.
        assertEquals(ResultCode.NO_ERROR, send());
        assertTrue(host.await(1));
        host.answer = 1;
        // Outside a managed profile the restriction holds nothing back, so this send reaches the
        // service too.
        assertEquals(ResultCode.NO_ERROR, send());
        assertTrue(host.await(2));
        ComponentName admin = new ComponentName(host.app, "Admin");
        DevicePolicyManager dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Making the app a profile owner puts it in a managed profile, where the earlier -3 answer
        // now makes the client refuse before sending.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setProfileOwner(admin);
        assertEquals(ResultCode.MANAGED_PROFILE_NOT_ALLOWED, send());
        // Only a sender that holds the telemetry permission may lift the restriction.
        host.app.sendBroadcast(new Intent("com.garrobex.ddt.intent.TELEMETRY_RESTRICTION_ALLOW"));
        // Idling delivers the broadcast; without the permission it changes nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ResultCode.MANAGED_PROFILE_NOT_ALLOWED, send());
        shadowOf(host.app).grantPermissions("com.garrobex.ddt.permission.SET_TELEMETRY_CONSENT");
        host.app.sendBroadcast(new Intent("com.garrobex.ddt.intent.TELEMETRY_RESTRICTION_ALLOW"));
        shadowOf(Looper.getMainLooper()).idle();
        host.answer = -2;
        // With the restriction lifted this third event goes out, and its -2 answer withdraws
        // consent.
        assertEquals(ResultCode.NO_ERROR, send());
        assertTrue(host.await(3));

        // Consent withdrawn at the service.
        assertEquals(ResultCode.CONSENT_NOT_GRANTED, send());

        // Quota used up: nothing more goes out.
        host.app.sendBroadcast(new Intent("com.garrobex.ddt.intent.TELEMETRY_ACCEPTANCE")
                .addCategory(Intent.CATEGORY_DEFAULT));
        // The acceptance broadcast restores consent, since the permission is still granted.
        shadowOf(Looper.getMainLooper()).idle();
        host.answer = -4;
        assertEquals(ResultCode.NO_ERROR, send());
        assertTrue(host.await(4));
        assertEquals(ResultCode.QUOTA_EXCEEDED, send());
        host.settle();
        // Exactly four events after settling shows that the refused sends never reached the
        // service.
        assertEquals(4, host.events.size());
    }

    @Test
    public void missingServiceBlocksNoScreenAndLosesNoEvent() throws Exception {
        // With no installService call, the client finds no service to bind.
        host.startApp();

        openAndCloseScreen();
        openAndCloseScreen();
        host.settle();
        assertTrue(host.events.isEmpty());
        // The worker waits for the service without holding the lock every send takes first.
        TelemetryClient client = TelemetryHost.client();
        // Taking the lock within a second shows that the waiting worker does not hold it.
        assertTrue(client.lock.tryLock(1, TimeUnit.SECONDS));
        client.lock.unlock();

        // The service turns up later: the worker that waited sends what was queued, in order.
        host.installService();
        openAndCloseScreen();
        // Exactly three events: the two stays queued while the service was missing plus the new
        // one.
        assertTrue(host.await(3));
        assertEquals("LicenseActivity", host.data(2).get("ActivityName"));
    }

    @Test
    public void builtEventTellsWhetherItWasSentAndCountsEachIntervalOnce() throws Exception {
        CustomEventBuilder unsent = new CustomEventBuilder(new AppInfo("com_garrobex_privacydashboard", "1.0"), "Probe");
        unsent.validate();
        // Clearing the library's client leaves nothing that could send the validated event.
        TelemetryHost.forgetApp();
        assertTrue(unsent.isNotSent());

        host.installService();
        host.startApp();
        CustomEventBuilder timed = new CustomEventBuilder(new AppInfo("com_garrobex_privacydashboard", "1.0"), "Stay");
        timed.start();
        // Robolectric's SystemClock.sleep advances the simulated clock by exactly the given time,
        // which makes the durations below exact.
        SystemClock.sleep(500);
        timed.validate();
        SystemClock.sleep(300);
        timed.stop();
        assertFalse(timed.isNotSent());
        assertTrue(host.await(1));
        // The sent duration is the 500 ms up to validate, while elapsedTime covers start to stop,
        // 500 + 300 = 800.
        assertEquals(500L, host.data(0).get("eventDuration"));
        assertEquals(800L, (long) ReflectionHelpers.getField(timed, "elapsedTime"));
    }

    /**
     * Builds a new event on each call, so the ResultCode reflects only the client's state left by
     * the service's earlier answers.
     */
    private static ResultCode send() throws Exception {
        return new CustomEventBuilder(new AppInfo("com_garrobex_privacydashboard", "1.0"), "Probe")
                .validate().send(null);
    }
}
