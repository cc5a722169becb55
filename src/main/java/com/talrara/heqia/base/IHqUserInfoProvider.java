/*
 * Delivers one user, or null, across a Binder connection as the answer to a single-user lookup.
 * The service side holds a Proxy built from the binder the caller passed with the lookup. Its
 * OnGetUser writes the interface token and the user, then blocks in transact until the caller's
 * Stub has rebuilt the user with HqUserBase.CREATOR and run its own OnGetUser. Within one process
 * asInterface returns the Stub, so the user object is passed without parceling.
 */
package com.talrara.heqia.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of IHqPlatformCore.GetUserById and GetUserByName. It gets the user found, or null.
 */
public interface IHqUserInfoProvider extends IInterface {

    public static abstract class Stub extends Binder implements IHqUserInfoProvider {
        private static final String DESCRIPTOR = "com.talrara.heqia.base.IHqUserInfoProvider";
        /**
         * This is the only code Proxy sends and onTransact switches on; both sides must use the
         * same number.
         */
        static final int TRANSACTION_OnGetUser = 1;

        private static class Proxy implements IHqUserInfoProvider {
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
            public void OnGetUser(HqUserBase user) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // A null user travels as a 0 marker, a present one as 1 and its fields.
                        if (user != null) {
                            data.writeInt(1);
                            user.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                        // Flags 0 makes the service side wait here until the callback has run, so
                        // a slow OnGetUser implementation holds up its caller.
                        this.mRemote.transact(TRANSACTION_OnGetUser, data, reply, 0);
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

        public static IHqUserInfoProvider asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IHqUserInfoProvider)) {
                return new Proxy(binder);
            }
            return (IHqUserInfoProvider) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_OnGetUser:
                    // Rejects the transaction with SecurityException when its interface token
                    // differs from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // The marker decides between building a user from the remaining bytes and
                    // passing null; CREATOR must read exactly what writeToParcel wrote.
                    OnGetUser(data.readInt() != 0 ? HqUserBase.CREATOR.createFromParcel(data) : null);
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

    void OnGetUser(HqUserBase user);
}
