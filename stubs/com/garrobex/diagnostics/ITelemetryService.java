// Stand-in for the binder interface of the maker's outside telemetry service, which
// com.garrobex.telemetry.TelemetryClient binds and sends events to. AIDL-shaped: a host binds a
// local Binder extending Stub, and asInterface hands it over in-process or through a proxy.
package com.garrobex.diagnostics;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Telemetry service: takes one event as a Bundle.
 */
public interface ITelemetryService extends IInterface {

    /**
     * Logs one event. Returns -2 when the user has not consented, -3 when events of a managed
     * profile are not allowed, -4 when the quota is exceeded; any other value means accepted.
     */
    long logTelemetry(Bundle event) throws RemoteException;

    /**
     * Binder side of the service.
     */
    abstract class Stub extends Binder implements ITelemetryService {
        private static final String DESCRIPTOR = "com.garrobex.diagnostics.ITelemetryService";
        private static final int TRANSACTION_logTelemetry = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a binder: the local object when it lives in this process, else a
         * proxy that calls it through transactions; null for null.
         */
        public static ITelemetryService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ITelemetryService) {
                return (ITelemetryService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_logTelemetry) {
                data.enforceInterface(DESCRIPTOR);
                Bundle event = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                long result = logTelemetry(event);
                reply.writeNoException();
                reply.writeLong(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITelemetryService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public long logTelemetry(Bundle event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (event != null) {
                        data.writeInt(1);
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_logTelemetry, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
