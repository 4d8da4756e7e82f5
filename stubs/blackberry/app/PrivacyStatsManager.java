// Stand-in for the platform's privacy-stats service manager (getSystemService("privacystats")):
// it is told of apps' accesses to sensitive resources through its note/start/finish calls and
// delivers them as PrivacyEvents to the registered clients. On a device the OS registers it; a
// host registers an instance made with the public constructor as that system service.
package blackberry.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.internal.app.IPrivacyStatsCallback;
import com.garrobex.internal.app.PrivacyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Privacy-stats service. Each access is delivered at once, on the caller's thread, to every client
 * whose event logging is on, as a new list of its own with an event of its own. Timed accesses
 * (location, microphone, camera) are delivered twice: at the start (state 2, duration -1) and at
 * the finish (state 1, the start's time and the elapsed duration). A start repeated while the
 * access is running is delivered again as state 2 with the duration elapsed so far. Event times
 * are unique and increasing, since a client tells events apart by their time.
 */
public class PrivacyStatsManager {
    private static final String TAG = PrivacyStatsManager.class.getSimpleName();

    /**
     * Version of this privacy-stats framework.
     */
    private static final String VERSION = "1.0";

    /**
     * Platform sensor ids this service reports: 1 location, 2 contacts, 3 messaging,
     * 4 microphone, 5 camera, 9 calendar, 10 phone, 11 app install.
     */
    private static final int[] SUPPORTED_SENSORS = {1, 2, 3, 4, 5, 9, 10, 11};

    private static final int SENSOR_LOCATION = 1;
    private static final int SENSOR_CONTACTS = 2;
    private static final int SENSOR_MESSAGING = 3;
    private static final int SENSOR_MICROPHONE = 4;
    private static final int SENSOR_CAMERA = 5;

    private static final int STATE_NOTE = 0;
    private static final int STATE_FINISH = 1;
    private static final int STATE_START = 2;

    private final Context context;

    /**
     * Registered clients in registration order; guarded by itself.
     */
    private final List<Client> clients = new ArrayList<>();

    /**
     * Timed accesses now running, by sensor, uid and package: their start time; guarded by
     * clients.
     */
    private final Map<String, Long> runningAccesses = new HashMap<>();

    /**
     * Time of the last event; guarded by clients.
     */
    private long lastEventTime;

    /**
     * @param context context of the process the service runs for; used to tell whether an
     *                accessing app is in the foreground
     */
    public PrivacyStatsManager(Context context) {
        this.context = context;
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Platform sensor ids this service reports.
     */
    public static int[] getSupportedSensors() {
        return SUPPORTED_SENSORS.clone();
    }

    /**
     * Registers a client, or changes the logging switch of one already registered. Nothing is
     * delivered during this call.
     */
    public void registerCallback(String packageName, String className, IPrivacyStatsCallback callback,
                                 boolean enableLogging) {
        if (callback == null) {
            return;
        }
        synchronized (clients) {
            Client client = findClient(callback);
            if (client == null) {
                clients.add(new Client(packageName + "/" + className, callback, enableLogging));
            } else {
                client.loggingEnabled = enableLogging;
            }
        }
        Log.d(TAG, "registered " + packageName + "/" + className + ", logging " + enableLogging);
    }

    public void unregisterCallback(IPrivacyStatsCallback callback) {
        synchronized (clients) {
            Client client = findClient(callback);
            if (client != null) {
                clients.remove(client);
            }
        }
    }

    /**
     * Switches delivery to a registered client; accesses made while it is off are not kept.
     */
    public void enableEventLogging(IPrivacyStatsCallback callback, boolean enabled) {
        synchronized (clients) {
            Client client = findClient(callback);
            if (client != null) {
                client.loggingEnabled = enabled;
            } else {
                Log.w(TAG, "enableEventLogging: callback not registered");
            }
        }
    }

    public void noteLocationEvent(int uid, String packageName, double latitude, double longitude, long time) {
        note(SENSOR_LOCATION, uid, packageName, null, new PrivacyEvent.Location(latitude, longitude, time));
    }

    public void noteReadContactEvent(int uid, String packageName, int count, String name) {
        note(SENSOR_CONTACTS, uid, packageName, new PrivacyEvent.ContactsPayload(count, 0, name), null);
    }

    public void noteCreateContactEvent(int uid, String packageName, int count, String name) {
        note(SENSOR_CONTACTS, uid, packageName, new PrivacyEvent.ContactsPayload(count, 1, name), null);
    }

    public void noteDeleteContactEvent(int uid, String packageName, int count, String name) {
        note(SENSOR_CONTACTS, uid, packageName, new PrivacyEvent.ContactsPayload(count, 2, name), null);
    }

    public void noteUpdateContactEvent(int uid, String packageName, int count, String name) {
        note(SENSOR_CONTACTS, uid, packageName, new PrivacyEvent.ContactsPayload(count, 3, name), null);
    }

    public void noteSmsEvent(int uid, String packageName, String number) {
        note(SENSOR_MESSAGING, uid, packageName, new PrivacyEvent.MessagingPayload(0, number), null);
    }

    public void noteMmsEvent(int uid, String packageName, String number) {
        note(SENSOR_MESSAGING, uid, packageName, new PrivacyEvent.MessagingPayload(1, number), null);
    }

    /**
     * A picture taken.
     */
    public void noteCameraEvent(int uid, String packageName) {
        note(SENSOR_CAMERA, uid, packageName, new PrivacyEvent.CameraPayload(2), null);
    }

    public void startLocationEvent(int uid, String packageName) {
        start(SENSOR_LOCATION, uid, packageName, null);
    }

    public void finishLocationEvent(int uid, String packageName) {
        finish(SENSOR_LOCATION, uid, packageName);
    }

    public void startMicEvent(int uid, String packageName) {
        start(SENSOR_MICROPHONE, uid, packageName, null);
    }

    public void finishMicEvent(int uid, String packageName) {
        finish(SENSOR_MICROPHONE, uid, packageName);
    }

    /**
     * A video recording started.
     */
    public void startCameraEvent(int uid, String packageName) {
        start(SENSOR_CAMERA, uid, packageName, new PrivacyEvent.CameraPayload(0));
    }

    public void finishCameraEvent(int uid, String packageName) {
        finish(SENSOR_CAMERA, uid, packageName);
    }

    private void note(int sensor, int uid, String packageName, PrivacyEvent.PayloadData payload,
                      PrivacyEvent.Location location) {
        long time;
        synchronized (clients) {
            time = nextEventTime();
        }
        deliver(sensor, uid, packageName, payload, location, STATE_NOTE, time, -1);
    }

    private void start(int sensor, int uid, String packageName, PrivacyEvent.PayloadData payload) {
        long time;
        long duration = -1;
        synchronized (clients) {
            String key = accessKey(sensor, uid, packageName);
            Long startTime = runningAccesses.get(key);
            if (startTime == null) {
                time = nextEventTime();
                runningAccesses.put(key, time);
            } else {
                time = startTime;
                duration = Math.max(0, System.currentTimeMillis() - startTime);
            }
        }
        deliver(sensor, uid, packageName, payload, null, STATE_START, time, duration);
    }

    private void finish(int sensor, int uid, String packageName) {
        Long startTime;
        synchronized (clients) {
            startTime = runningAccesses.remove(accessKey(sensor, uid, packageName));
        }
        if (startTime == null) {
            Log.w(TAG, "finish without start: sensor " + sensor + ", " + packageName);
            return;
        }
        long duration = Math.max(0, System.currentTimeMillis() - startTime);
        deliver(sensor, uid, packageName, null, null, STATE_FINISH, startTime, duration);
    }

    /**
     * Builds one event per client whose logging is on and hands it over in a list of its own.
     */
    private void deliver(int sensor, int uid, String packageName, PrivacyEvent.PayloadData payload,
                         PrivacyEvent.Location location, int state, long time, long duration) {
        List<Client> receivers = new ArrayList<>();
        synchronized (clients) {
            for (Client client : clients) {
                if (client.loggingEnabled) {
                    receivers.add(client);
                }
            }
        }
        if (receivers.isEmpty()) {
            return;
        }
        boolean foreground = isForeground(uid, packageName);
        for (Client receiver : receivers) {
            PrivacyEvent event = new PrivacyEvent(sensor, uid, packageName, payload, location);
            event.state = state;
            event.time = time;
            event.duration = duration;
            event.isForeground = foreground;
            List<PrivacyEvent> events = new ArrayList<>();
            events.add(event);
            try {
                receiver.callback.notifyEvents(events);
            } catch (RemoteException | RuntimeException e) {
                Log.e(TAG, "delivery to " + receiver.name + " failed", e);
            }
        }
    }

    /**
     * Whether the accessing app runs a process of foreground importance.
     */
    private boolean isForeground(int uid, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.uid != uid || process.pkgList == null
                    || process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                continue;
            }
            for (String pkg : process.pkgList) {
                if (pkg.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The current time, or one past the last event's time where the clock has not moved on.
     * Called with clients held.
     */
    private long nextEventTime() {
        long now = System.currentTimeMillis();
        lastEventTime = now > lastEventTime ? now : lastEventTime + 1;
        return lastEventTime;
    }

    private static String accessKey(int sensor, int uid, String packageName) {
        return sensor + ":" + uid + ":" + packageName;
    }

    /**
     * Called with clients held.
     */
    private Client findClient(IPrivacyStatsCallback callback) {
        for (Client client : clients) {
            if (client.callback == callback
                    || (callback != null && client.callback.asBinder() == callback.asBinder())) {
                return client;
            }
        }
        return null;
    }

    private static class Client {
        final String name;
        final IPrivacyStatsCallback callback;
        boolean loggingEnabled;

        Client(String name, IPrivacyStatsCallback callback, boolean loggingEnabled) {
            this.name = name;
            this.callback = callback;
            this.loggingEnabled = loggingEnabled;
        }
    }
}
