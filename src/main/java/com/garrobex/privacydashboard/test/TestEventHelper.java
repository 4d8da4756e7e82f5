/*
 * Builds fake privacy events for the test package and reports them to the system "privacystats"
 * service through PrivacyStatsManager. createEvent combines a sensor-specific random payload from
 * createPayload with a fixed test location and the cached test uid. noteEvent, startEvent and
 * finishEvent then branch on the event's sensor and call the matching manager method, passing the
 * event's uid and package name. The uid is shared state: getTestAppUid fills EventTypes.testAppUid
 * and createEvent only reads it, so the lookup has to run before events are built. Each reporting
 * method returns the event it was given.
 */
package com.garrobex.privacydashboard.test;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import blackberry.app.PrivacyStatsManager;

import com.garrobex.internal.app.PrivacyEvent;
import com.garrobex.privacydashboard.SensorUtils;

import java.util.Random;

/**
 * Test helper functions for creating privacy events and reporting them to the privacy stats service.
 */
public class TestEventHelper {
    private static final String TAG = TestEventHelper.class.getSimpleName();

    /**
     * Captured once when the class is initialized, so every test location carries the same
     * timestamp however late it is created.
     */
    private static final long startTimeMillis = System.currentTimeMillis();

    /// Create a random payload for the given sensor
    public static PrivacyEvent.PayloadData createPayload(int sensor) {
        // Stays null for any sensor other than contacts and messaging, and events for those
        // sensors carry no payload.
        PrivacyEvent.PayloadData payload = null;

        switch(sensor) {
        case SensorUtils.SENSOR_CONTACTS_ID:
            // Count falls in 0 to 3 and operation in 1 to 2, so random payloads only reach the
            // create and delete branches of noteEvent.
            int count = new Random().nextInt(4);
            int op = new Random().nextInt(2) + 1;
            String name = null;
            if (op == 1) {
                // A name is set only when the operation is 1; otherwise it stays null.
                name = "PrivacyDashboard";
            }


            payload = new PrivacyEvent.ContactsPayload(count, op, name);
            break;
        case SensorUtils.SENSOR_MESSAGING_ID:
            // Type 0 or 1 selects the SMS or MMS branch in noteEvent; the number is the same for
            // every event.
            int type = new Random().nextInt(2);
            String num = "0987654321";

            payload = new PrivacyEvent.MessagingPayload(type, num);
            break;
        default:
            break;
        }

        return payload;
    }

    public static PrivacyEvent createRandomEvent() {
        int index = new Random().nextInt(EventTypes.sensors.length);

        // The sensor is picked uniformly from EventTypes.sensors, and the event state is fixed at
        // 2.
        return createEvent(EventTypes.sensors[index], 2);
    }

    public static PrivacyEvent createEvent(int sensor, int state) {
        PrivacyEvent.PayloadData payload = createPayload(sensor);

        PrivacyEvent.Location location = createTestLocation();

        // Reads the cached uid as it stands rather than calling getTestAppUid, so it carries
        // whatever that lookup last stored.
        PrivacyEvent privacyEvent = new PrivacyEvent(sensor, EventTypes.testAppUid, "com.garrobex.pdbtest", payload,location);
        privacyEvent.state = state;

        return privacyEvent;
    }

    public static PrivacyEvent noteRandomEvent(Context context) {
        return noteEvent(context, createRandomEvent());
    }

    public static int getTestAppUid(Context context) {
        // -1 means the uid has not been looked up yet
        if (EventTypes.testAppUid == -1) {
            PackageManager packageManager = context.getPackageManager();

            try {
                ApplicationInfo ai = packageManager.getApplicationInfo("com.garrobex.pdbtest", 0);

                // If the package is not installed, NameNotFoundException leaves the cache
                // unchanged, so the next call repeats the lookup.
                if (ai != null) {
                    EventTypes.testAppUid = ai.uid;
                }
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        return EventTypes.testAppUid;
    }

    public static PrivacyEvent.Location createTestLocation() {
        // Coordinates are fixed; only the shared class-load time is attached as the location time.
        return new PrivacyEvent.Location(56.3269, 44.0075, startTimeMillis);
    }

    public static PrivacyEvent finishEvent(Context context, PrivacyEvent privacyEvent) {
        Log.d(TAG, "finishEvent");

        // The service is looked up by name on every call and cast directly to PrivacyStatsManager.
        PrivacyStatsManager privacyStatsManager = (PrivacyStatsManager) context.getSystemService("privacystats");

        // Only location, microphone and camera events have a finish call; any other sensor falls
        // through and nothing is sent.
        switch (privacyEvent.sensor) {
        case SensorUtils.SENSOR_LOCATION_ID:
            Log.d(TAG, "SENSOR_LOCATION");

            privacyStatsManager.finishLocationEvent(privacyEvent.uid, privacyEvent.packageName);
            break;
        case SensorUtils.SENSOR_MIC_ID:
            Log.d(TAG, "SENSOR_MICROPHONE");

            privacyStatsManager.finishMicEvent(privacyEvent.uid, privacyEvent.packageName);
            break;
        case SensorUtils.SENSOR_CAMERA_ID:
            Log.d(TAG, "SENSOR_CAMERA_VIDEO");

            privacyStatsManager.finishCameraEvent(privacyEvent.uid, privacyEvent.packageName);
            break;
        default:
            break;
        }

        return privacyEvent;
    }

    public static PrivacyEvent noteEvent(Context context, PrivacyEvent privacyEvent) {
        Log.d(TAG, "noteEvent");

        PrivacyStatsManager privacyStatsManager = (PrivacyStatsManager) context.getSystemService("privacystats");

        switch (privacyEvent.sensor) {
        case SensorUtils.SENSOR_LOCATION_ID:
            Log.d(TAG, "SENSOR_LOCATION");

            // Location events are reported with the latitude, longitude and time taken from the
            // event's location.
            privacyStatsManager.noteLocationEvent(privacyEvent.uid, privacyEvent.packageName,  privacyEvent.location
                    .latitude, privacyEvent.location.longitude, privacyEvent.location.time);
            break;
        case SensorUtils.SENSOR_CONTACTS_ID:
            Log.d(TAG, "SENSOR_CONTACTS");

            // The cast relies on a contacts event holding a ContactsPayload, which createPayload
            // builds for this sensor.
            PrivacyEvent.ContactsPayload contactsPayload = (PrivacyEvent.ContactsPayload) privacyEvent.payload;
            // Operations 0 to 3 map to read, create, delete and update; any other value reports
            // nothing.
            switch (contactsPayload.operation) {
            case 0: // read
                privacyStatsManager.noteReadContactEvent(privacyEvent.uid, privacyEvent.packageName,
                        contactsPayload.contactsCount, contactsPayload.name);
                break;
            case 1: // create
                privacyStatsManager.noteCreateContactEvent(privacyEvent.uid, privacyEvent.packageName,
                        contactsPayload.contactsCount, contactsPayload.name);
                break;
            case 2: // delete
                privacyStatsManager.noteDeleteContactEvent(privacyEvent.uid, privacyEvent.packageName,
                        contactsPayload.contactsCount, contactsPayload.name);
                break;
            case 3: // update
                privacyStatsManager.noteUpdateContactEvent(privacyEvent.uid, privacyEvent.packageName,
                        contactsPayload.contactsCount, contactsPayload.name);
                break;
            default:
                break;
            }

            break;
        case SensorUtils.SENSOR_MESSAGING_ID:
            Log.d(TAG, "SENSOR_MESSAGING");

            // The cast relies on the messaging payload built by createPayload; type 0 is reported
            // as SMS and 1 as MMS.
            PrivacyEvent.MessagingPayload messagingPayload = (PrivacyEvent.MessagingPayload) privacyEvent.payload;

            switch (messagingPayload.type) {
            case 0: // SMS
                privacyStatsManager.noteSmsEvent(privacyEvent.uid, privacyEvent
                        .packageName, messagingPayload.number);
                break;
            case 1: // MMS
                privacyStatsManager.noteMmsEvent(privacyEvent.uid, privacyEvent
                        .packageName, messagingPayload.number);
                break;
            default:
                break;
            }
            break;
        case SensorUtils.SENSOR_CAMERA_ID:
            Log.d(TAG, "SENSOR_CAMERA_PHOTO");

            // A camera event is noted here as a single event, without the start and finish pair
            // used below.
            privacyStatsManager.noteCameraEvent(privacyEvent.uid, privacyEvent.packageName);
            break;
        default:
            break;
        }

        return privacyEvent;
    }

    public static PrivacyEvent startEvent(Context context, PrivacyEvent privacyEvent) {
        Log.d(TAG, "startEvent");

        PrivacyStatsManager privacyStatsManager = (PrivacyStatsManager) context.getSystemService("privacystats");

        // Mirrors finishEvent: only location, microphone and camera sensors start an event, and
        // others do nothing.
        switch (privacyEvent.sensor) {
        case SensorUtils.SENSOR_LOCATION_ID:
            Log.d(TAG, "SENSOR_LOCATION");

            privacyStatsManager.startLocationEvent(privacyEvent.uid, privacyEvent.packageName);
            break;
        case SensorUtils.SENSOR_MIC_ID:
            Log.d(TAG, "SENSOR_MICROPHONE");

            privacyStatsManager.startMicEvent(privacyEvent.uid, privacyEvent.packageName);
            break;
        case SensorUtils.SENSOR_CAMERA_ID:
            Log.d(TAG, "SENSOR_CAMERA_VIDEO");

            privacyStatsManager.startCameraEvent(privacyEvent.uid, privacyEvent.packageName);
            break;
        default:
            break;
        }

        return privacyEvent;
    }
}
