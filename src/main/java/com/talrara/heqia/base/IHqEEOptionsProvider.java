/*
 * Passes one call, GetSharedPreferenceValue, between processes: Proxy writes key and defaultValue
 * after DESCRIPTOR and reads the result string from the reply, and Stub.onTransact reads them back
 * in that order and calls the service's implementation. asInterface returns the Stub itself to a
 * caller in its own process and a Proxy to any other.
 */
package com.talrara.heqia.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of HqEEOptionsService: reads a string from the client's default preferences.
 */
public interface IHqEEOptionsProvider extends IInterface {

    public static abstract class Stub extends Binder implements IHqEEOptionsProvider {
        private static final String DESCRIPTOR = "com.talrara.heqia.base.IHqEEOptionsProvider";
        /**
         * Must match between Proxy and onTransact.
         */
        static final int TRANSACTION_GetSharedPreferenceValue = 1;

        private static class Proxy implements IHqEEOptionsProvider {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public String GetSharedPreferenceValue(String key, String defaultValue) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // Key first, then defaultValue; onTransact reads them in this order, so
                        // changing either side swaps the arguments.
                        data.writeString(key);
                        data.writeString(defaultValue);
                        // Flags 0: the caller blocks until the service returns the value.
                        this.mRemote.transact(TRANSACTION_GetSharedPreferenceValue, data, reply, 0);
                        reply.readException();
                        // Read only after readException, which rethrows an exception the service
                        // wrote in place of a result.
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        // Recycled whether the call returns or throws.
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                }
            }

            // Passes the checked RemoteException on unchanged, since the interface declares none
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHqEEOptionsProvider asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // A Stub in this process is called directly, with no parceling.
            if (iin == null || !(iin instanceof IHqEEOptionsProvider)) {
                return new Proxy(binder);
            }
            return (IHqEEOptionsProvider) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_GetSharedPreferenceValue:
                    data.enforceInterface(DESCRIPTOR);
                    // Both arguments may arrive null, since writeString accepts null.
                    String _result = GetSharedPreferenceValue(data.readString(), data.readString());
                    // Written after writeNoException, because Proxy calls readException before
                    // readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    String GetSharedPreferenceValue(String key, String defaultValue);
}
