/*
 * Carries four calls to the background task service across Binder: Proxy writes each call into a
 * Parcel headed by DESCRIPTOR and sends it under its transaction code, and Stub.onTransact checks
 * the token, reads the arguments back in the same order and calls the service's implementation.
 * asInterface gives a caller in the service's own process the Stub itself and other callers a
 * Proxy. Every call waits for the service to return and yields no value.
 */
package com.talrara.heqia.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of HqBackgroundTaskService: one periodic poll per app id.
 */
public interface IHqBackgroundTaskCore extends IInterface {

    public static abstract class Stub extends Binder implements IHqBackgroundTaskCore {
        private static final String DESCRIPTOR = "com.talrara.heqia.base.IHqBackgroundTaskCore";
        /**
         * Proxy and onTransact switch on the same codes, so a change to one must be made on both
         * sides of the connection.
         */
        static final int TRANSACTION_AddTask = 1;
        static final int TRANSACTION_RemoveTask = 2;
        static final int TRANSACTION_Start = 3;
        static final int TRANSACTION_Stop = 4;

        private static class Proxy implements IHqBackgroundTaskCore {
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
            public void AddTask(HqBackgroundTask task) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // A null task travels as a 0 marker, a present one as 1 and its fields.
                        if (task != null) {
                            data.writeInt(1);
                            task.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                        // Flags 0 makes the call synchronous: the caller blocks until the
                        // service's AddTask returns.
                        this.mRemote.transact(TRANSACTION_AddTask, data, reply, 0);
                        // Rethrows an exception the service side wrote into the reply; a normal
                        // return leaves only writeNoException's marker.
                        reply.readException();
                    } finally {
                        // Recycled even when transact throws, returning both parcels to the pool
                        // Parcel.obtain draws from.
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                }
            }

            @Override
            public void RemoveTask(String appid) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // A null appid is written and read back as null.
                        data.writeString(appid);
                        this.mRemote.transact(TRANSACTION_RemoveTask, data, reply, 0);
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
            public void Start() {
                transactEmpty(TRANSACTION_Start);
            }

            @Override
            public void Stop() {
                transactEmpty(TRANSACTION_Stop);
            }

            /**
             * A call with no arguments carries only the interface token.
             */
            private void transactEmpty(int code) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(code, data, reply, 0);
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
                // throw rethrow(e) at the call sites only lets the compiler see the branch end;
                // this line already throws.
                throw (T) thrown;
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHqBackgroundTaskCore asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface finds the Stub only when it lives in this process, so such calls
            // skip parceling.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IHqBackgroundTaskCore)) {
                return new Proxy(binder);
            }
            return (IHqBackgroundTaskCore) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * enforceInterface rejects a parcel whose token is not DESCRIPTOR before any argument is
         * read.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_AddTask:
                    data.enforceInterface(DESCRIPTOR);
                    // 1 means an HqBackgroundTask follows and is rebuilt by its CREATOR; 0 gives
                    // AddTask null.
                    AddTask(data.readInt() != 0 ? HqBackgroundTask.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_RemoveTask:
                    data.enforceInterface(DESCRIPTOR);
                    RemoveTask(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_Start:
                    data.enforceInterface(DESCRIPTOR);
                    Start();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_Stop:
                    data.enforceInterface(DESCRIPTOR);
                    Stop();
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    // The framework's descriptor query is answered with DESCRIPTOR without a token
                    // check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Other codes fall to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void AddTask(HqBackgroundTask task);

    void RemoveTask(String appid);

    void Start();

    void Stop();
}
