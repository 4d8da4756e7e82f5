/*
 * Plays the device's side for the telemetry tests. An instance serves as the telemetry service's
 * binder: installService makes a bind for the client's service intent connect to it, and
 * logTelemetry stores each event Bundle and returns the settable answer. startApp reruns the app's
 * start with a known ANDROID_ID after clearing the statics of both Telemetry classes. Tests then
 * drive the main looper through await or settle and read events back with data.
 */
package com.garrobex.telemetry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.garrobex.diagnostics.ITelemetryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part for the telemetry tests: the outside telemetry service as a local binder that
 * records each event Bundle, bound for the intent the client builds, and a fresh app start (a
 * device process starts with the app's statics empty and its ANDROID_ID set).
 */
public class TelemetryHost extends ITelemetryService.Stub {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Events arrive from the client's worker thread while the test thread reads them, hence the
     * synchronized list and the volatile answer.
     */
    public final List<Bundle> events = Collections.synchronizedList(new ArrayList<>());
    /** What the service answers; -2, -3 and -4 are its consent, restriction and quota refusals. */
    public volatile long answer = 1;

    @Override
    public long logTelemetry(Bundle event) {
        events.add(event);
        return answer;
    }

    /**
     * Makes the service present: binding the client's intent hands over this binder.
     */
    public TelemetryHost installService() {
        Intent intent = TelemetryClient.createServiceIntent();
        // From now on Robolectric connects any bindService call for an equal intent to this
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), this);
        return this;
    }

    /**
     * Starts the app as the system does, after forgetting what an earlier test's start left in
     * the app's statics.
     */
    public void startApp() {
        // Set before onCreate so the app's start reads this value; the tests expect it back as
        // DeviceId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c01d3e4a677");
        forgetApp();
        app.onCreate();
    }

    /**
     * Clears the app's and the library's telemetry singletons.
     */
    public static void forgetApp() {
        // Two different Telemetry classes are reset: the app's, whose four statics are nulled
        // here, and the library's in this package, whose client is cleared through setClient.
        for (String name : new String[]{"sInstance", "sClient", "sDeviceId", "sStayEvent"}) {
            ReflectionHelpers.setStaticField(com.garrobex.privacydashboard.Telemetry.class, name, null);
        }
        Telemetry.setClient(null);
    }

    /**
     * The client the app's start handed to the library.
     */
    public static TelemetryClient client() {
        return ReflectionHelpers.getStaticField(Telemetry.class, "sClient");
    }

    /**
     * Runs the main thread until the service holds that many events and the client's worker has
     * taken in the last answer, or five seconds pass.
     */
    public boolean await(int count) {
        // 250 rounds with a 20 ms sleep each make the five-second limit.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (events.size() >= count) {
                TelemetryClient client = client();
                // Taking and releasing the client's lock waits until the worker has let go of it,
                // that is, until it has finished handling the answer to the last send.
                client.lock.lock();
                client.lock.unlock();
                // Getting more events than asked for also fails, so tests can assert an exact
                // count.
                return events.size() == count;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /**
     * Runs the main thread for a while, long enough for an event that was going to reach the
     * service to get there.
     */
    public void settle() {
        // About 300 ms of sleeps, each after the main looper has run its queued tasks.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The attributes of the i-th event, without appname and appversion.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> data(int i) {
        return (Map<String, Object>) events.get(i).getSerializable("event_data");
    }
}
