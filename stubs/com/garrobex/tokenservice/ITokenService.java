// Stand-in for the binder interface of the maker's outside token service ("TokenService" in the
// service manager), which com.garrobex.ddt.DdtGate asks whether a token is present. AIDL-shaped:
// a host publishes a local Binder extending Stub, and asInterface hands it over in-process or
// through a proxy.
package com.garrobex.tokenservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Token service: tells whether a named token is installed and reads its payload.
 */
public interface ITokenService extends IInterface {

    /**
     * 1 when the named token is present, else another value.
     */
    int isTokenPresent(String name) throws RemoteException;

    /**
     * The payload of the named token, or null.
     */
    String getTokenPayload(String name) throws RemoteException;

    /**
     * Binder side of the service.
     */
    abstract class Stub extends Binder implements ITokenService {
        private static final String DESCRIPTOR = "com.garrobex.tokenservice.ITokenService";
        private static final int TRANSACTION_isTokenPresent = IBinder.FIRST_CALL_TRANSACTION;
        private static final int TRANSACTION_getTokenPayload = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a binder: the local object when it lives in this process, else a
         * proxy that calls it through transactions; null for null.
         */
        public static ITokenService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ITokenService) {
                return (ITokenService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isTokenPresent: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = isTokenPresent(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getTokenPayload: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getTokenPayload(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ITokenService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int isTokenPresent(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    remote.transact(TRANSACTION_isTokenPresent, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getTokenPayload(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    remote.transact(TRANSACTION_getTokenPayload, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
