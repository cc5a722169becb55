/*
 * Delivers OnFileClick across processes: Proxy writes fileExt and then url after DESCRIPTOR and
 * waits for the reply, and Stub.onTransact checks the token, reads the two strings back in that
 * order and calls the listener's implementation. asInterface hands back the Stub itself inside its
 * own process and a Proxy elsewhere.
 */
package com.talrara.heqia.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Registered with IHqPlatformCore.RegisterFileClickListner; HandleFileClick passes each clicked
 * file's extension and download URL to it.
 */
public interface IHqFileOnClickListener extends IInterface {

    public static abstract class Stub extends Binder implements IHqFileOnClickListener {
        private static final String DESCRIPTOR = "com.talrara.heqia.base.IHqFileOnClickListener";
        static final int TRANSACTION_OnFileClick = 1;

        private static class Proxy implements IHqFileOnClickListener {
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
            public void OnFileClick(String fileExt, String url) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // Order matters: onTransact reads the extension first and the URL second.
                        data.writeString(fileExt);
                        data.writeString(url);
                        // Flags 0: the clicking side waits until the listener's OnFileClick has
                        // returned.
                        this.mRemote.transact(TRANSACTION_OnFileClick, data, reply, 0);
                        // Rethrows an exception the listener side wrote into the reply.
                        reply.readException();
                    } finally {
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

        public static IHqFileOnClickListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // Only a Stub living in this process is returned as is.
            if (iin == null || !(iin instanceof IHqFileOnClickListener)) {
                return new Proxy(binder);
            }
            return (IHqFileOnClickListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_OnFileClick:
                    // Rejects a parcel not headed by DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    OnFileClick(data.readString(), data.readString());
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

    void OnFileClick(String fileExt, String url);
}
