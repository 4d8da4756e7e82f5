// Stand-in for the platform's privacy-stats callback binder interface: the privacy-stats service
// (blackberry.app.PrivacyStatsManager) hands each registered client its new privacy events here.
package com.garrobex.internal.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Receives batches of privacy events from the privacy-stats service. The list belongs to the
 * receiver, which may change it.
 */
public interface IPrivacyStatsCallback extends IInterface {

    void notifyEvents(List<PrivacyEvent> events) throws RemoteException;

    /**
     * Local binder a client extends to receive events in its own process.
     */
    abstract class Stub extends Binder implements IPrivacyStatsCallback {
        private static final String DESCRIPTOR = "com.garrobex.internal.app.IPrivacyStatsCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
