/*
 * Checks the status query end to end: a broadcast reaches the manifest's receiver, which queues an
 * explicit service start, and once the service runs it answers with a result broadcast. The device
 * state and the service's host are set up per test and both are released afterwards.
 */
package com.garrobex.privacydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The status query another app sends: the receiver declared in the manifest starts the service,
 * which broadcasts the device's security status.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusReceiverTest {
    private final SafeguardDevice safeguards = new SafeguardDevice();
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.tearDown();
        safeguards.release();
    }

    @Test
    public void calculateBroadcastIsAnsweredWithTheStatus() {
        final List<Intent> results = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("privacydashboard.intent.action.RESULT"));

        host.app.sendBroadcast(new Intent("privacydashboard.intent.action.CALCULATE"));
        host.settle();
        // Peeked rather than taken, so the queued start stays in place for host.bringUp().
        Intent start = shadowOf(host.app).peekNextStartedService();
        assertEquals(ClientService.class.getName(), start.getComponent().getClassName());
        assertEquals("com.garrobex.privacydashboard.ClientService.intent.action.CALCULATE", start.getAction());

        host.bringUp();
        // Exactly one answer is expected, and its status text must equal the current range text
        // computed with false.
        assertEquals(1, results.size());
        assertTrue(results.get(0).getBooleanExtra("result", false));
        assertEquals(DtekUtils.getCurrentRangeText(host.app, false), results.get(0).getStringExtra("status"));
    }
}
