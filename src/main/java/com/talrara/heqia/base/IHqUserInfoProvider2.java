/*
 * Delivers an array of users across a Binder connection as the answer to a multi-user lookup. The
 * service side calls OnGetUsers on a Proxy built from the binder the caller passed. Proxy writes
 * the interface token and the array, then blocks in transact until the caller's Stub has rebuilt
 * the array with HqUserBase.CREATOR and run OnGetUsers. In one process asInterface returns the
 * Stub, and the array is handed over directly.
 */
package com.talrara.heqia.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of IHqPlatformCore.GetUserByIds and GetUserByNames. It gets the users found.
 */
public interface IHqUserInfoProvider2 extends IInterface {

    public static abstract class Stub extends Binder implements IHqUserInfoProvider2 {
        private static final String DESCRIPTOR = "com.talrara.heqia.base.IHqUserInfoProvider2";
        static final int TRANSACTION_OnGetUsers = 1;

        private static class Proxy implements IHqUserInfoProvider2 {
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
            public void OnGetUsers(HqUserBase[] users) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // Written as a count followed by each element; createTypedArray reads it back.
                        data.writeTypedArray(users, 0);
                        // Flags 0 keeps the caller waiting until OnGetUsers has run on the other
                        // side.
                        this.mRemote.transact(TRANSACTION_OnGetUsers, data, reply, 0);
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

        /**
         * Returns null for a null binder, so a lookup that sent no callback gets null here.
         */
        public static IHqUserInfoProvider2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IHqUserInfoProvider2)) {
                return new Proxy(binder);
            }
            return (IHqUserInfoProvider2) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_OnGetUsers:
                    data.enforceInterface(DESCRIPTOR);
                    // After the token check, the array is rebuilt element by element through
                    // HqUserBase.CREATOR before OnGetUsers is called.
                    OnGetUsers(data.createTypedArray(HqUserBase.CREATOR));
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

    void OnGetUsers(HqUserBase[] users);
}
