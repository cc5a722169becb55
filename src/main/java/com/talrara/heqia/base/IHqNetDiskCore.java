/*
 * Carries three net disk calls across a Binder connection: Init with five strings, OpenFile with
 * an int id, and GetFilePagesById with a file id and a callback. Proxy writes the interface token
 * and then the arguments, and blocks in transact. The receiving Stub's onTransact checks the
 * token, reads the arguments back in the same order and runs the method. GetFilePagesById hands
 * the callback over as a binder, so the answer comes back through IHqFilePagesProvider rather than
 * through the reply. In one process asInterface returns the Stub itself and no parceling happens.
 */
package com.talrara.heqia.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of HqNetDiskService, which forwards every call to the HqNetDiskCore singleton.
 */
public interface IHqNetDiskCore extends IInterface {

    public static abstract class Stub extends Binder implements IHqNetDiskCore {
        /**
         * Serves both as the interface token that enforceInterface checks and as the key that
         * attachInterface registers for queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.talrara.heqia.base.IHqNetDiskCore";
        /**
         * Codes 1 to 3 must match on both sides; a number changed on one side only sends a call to
         * another method or to none.
         */
        static final int TRANSACTION_Init = 1;
        static final int TRANSACTION_OpenFile = 2;
        static final int TRANSACTION_GetFilePagesById = 3;

        private static class Proxy implements IHqNetDiskCore {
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
            public void Init(String baseUrl, String uid, String userToken, String version, String imei) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(baseUrl);
                        data.writeString(uid);
                        data.writeString(userToken);
                        data.writeString(version);
                        data.writeString(imei);
                        this.mRemote.transact(TRANSACTION_Init, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                }
            }

            @Override
            public void OpenFile(int id) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeInt(id);
                        this.mRemote.transact(TRANSACTION_OpenFile, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                }
            }

            @Override
            public void GetFilePagesById(String fileId, IHqFilePagesProvider callback) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(fileId);
                        // A Stub callback goes over as its own binder and a Proxy as the remote
                        // binder it wraps; null is written as a null binder.
                        data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                        this.mRemote.transact(TRANSACTION_GetFilePagesById, data, reply, 0);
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
                // The cast to T is erased, so no cast check happens and the checked exception
                // leaves the method undeclared; the RuntimeException return type only lets callers
                // write throw in front of the call.
                throw (T) thrown;
            }
        }

        /**
         * Registering this object under DESCRIPTOR lets asInterface in the same process hand back
         * the Stub instead of a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHqNetDiskCore asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process has no local interface, so calls on it go through
            // Proxy and transact.
            if (iin == null || !(iin instanceof IHqNetDiskCore)) {
                return new Proxy(binder);
            }
            return (IHqNetDiskCore) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_Init:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are evaluated left to right, in the order Proxy wrote them.
                    Init(data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_OpenFile:
                    data.enforceInterface(DESCRIPTOR);
                    OpenFile(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_GetFilePagesById:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a Proxy aimed at the caller, or as null if the
                    // caller passed null, because asInterface returns null for a null binder.
                    GetFilePagesById(data.readString(), IHqFilePagesProvider.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any other code goes to Binder's own handling, which returns false for codes
                    // it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void Init(String baseUrl, String uid, String userToken, String version, String imei);

    void OpenFile(int id);

    void GetFilePagesById(String fileId, IHqFilePagesProvider callback);
}
