/*
 * Carries one callback, OnGetPages with a base URL and a JSON string, across a Binder connection.
 * A caller holding a remote binder gets a Proxy from Stub.asInterface. Proxy's OnGetPages writes
 * the interface token and the two strings, then blocks in transact. The receiving Stub's
 * onTransact checks the token, reads the strings back in the same order and calls the
 * implementation. Within one process asInterface returns the Stub itself, so the call skips
 * parceling.
 */
package com.talrara.heqia.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of IHqNetDiskCore.GetFilePagesById: the net disk's base URL and the page ids of the file.
 */
public interface IHqFilePagesProvider extends IInterface {

    public static abstract class Stub extends Binder implements IHqFilePagesProvider {
        private static final String DESCRIPTOR = "com.talrara.heqia.base.IHqFilePagesProvider";
        /**
         * Proxy sends this code and onTransact switches on it, so both sides must use the same
         * number for OnGetPages.
         */
        static final int TRANSACTION_OnGetPages = 1;

        private static class Proxy implements IHqFilePagesProvider {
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
            public void OnGetPages(String baseUrl, String json) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(baseUrl);
                        data.writeString(json);
                        // Flags 0 makes this a two-way call: it returns only after the receiving
                        // side has run OnGetPages and written its reply.
                        this.mRemote.transact(TRANSACTION_OnGetPages, data, reply, 0);
                        // Rethrows an exception that the receiving side wrote into the reply in
                        // place of writeNoException.
                        reply.readException();
                    } finally {
                        // Runs even when transact throws, so both pooled parcels go back to the
                        // pool.
                        reply.recycle();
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

        public static IHqFilePagesProvider asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IHqFilePagesProvider)) {
                return new Proxy(binder);
            }
            return (IHqFilePagesProvider) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_OnGetPages:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads baseUrl and then json, the order Proxy wrote them in; a null string
                    // written by writeString comes back as null.
                    OnGetPages(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void OnGetPages(String baseUrl, String json);
}
