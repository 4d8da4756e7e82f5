// Stand-in for the platform's device-certificate manager: clients register a ServiceCallback and
// are told when the certificate is available or an integrity report is inserted. The platform
// service behind it is one per device, so registrations are shared by all managers of the process;
// the host plays the platform's part through certificateAvailable() and insertReport().
package com.garrobex.a;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Client handle of the device-certificate service. Each manager keeps its own callbacks; release
 * drops them and ends the handle, after which further calls do nothing.
 */
public class CertificateManager {
    private static final String TAG = CertificateManager.class.getSimpleName();

    /**
     * Every manager of the process that has not been released.
     */
    private static final List<CertificateManager> managers = new ArrayList<>();

    private final List<ServiceCallback> callbacks = new ArrayList<>();
    private boolean released;

    public CertificateManager(Context context) {
        synchronized (managers) {
            managers.add(this);
        }
    }

    /**
     * Adds a callback; a callback already registered, or one given after release, is ignored.
     */
    public void registerCallback(ServiceCallback callback) {
        synchronized (managers) {
            if (released || callback == null || callbacks.contains(callback)) {
                return;
            }
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(ServiceCallback callback) {
        synchronized (managers) {
            callbacks.remove(callback);
        }
    }

    /**
     * Ends this handle and drops its callbacks; calling it again does nothing.
     */
    public void release() {
        synchronized (managers) {
            released = true;
            callbacks.clear();
            managers.remove(this);
        }
    }

    /**
     * Host side: the device certificate became available; tells every registered callback.
     */
    public static void certificateAvailable() {
        for (ServiceCallback callback : snapshot()) {
            if (isRegistered(callback)) {
                callback.certificateAvailable();
            }
        }
    }

    /**
     * Host side: a new integrity report was inserted; tells every registered callback.
     */
    public static void insertReport() {
        for (ServiceCallback callback : snapshot()) {
            if (isRegistered(callback)) {
                callback.reportInserted();
            }
        }
    }

    /**
     * Whether the callback is still registered with a manager that has not been released.
     */
    private static boolean isRegistered(ServiceCallback callback) {
        synchronized (managers) {
            for (CertificateManager manager : managers) {
                if (manager.callbacks.contains(callback)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the registered callbacks, so a callback may unregister or release while being told.
     */
    private static List<ServiceCallback> snapshot() {
        List<ServiceCallback> result = new ArrayList<>();
        synchronized (managers) {
            for (CertificateManager manager : managers) {
                result.addAll(manager.callbacks);
            }
        }
        Log.d(TAG, "notifying " + result.size() + " callback(s)");
        return result;
    }
}
