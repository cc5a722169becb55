/*
 * Carries eight calls of the platform service across a Binder connection: Init with a user and two
 * strings, GetCurrUser, four user lookups, registering a file click listener, and handling a file
 * click. Each Proxy method writes the interface token and its arguments, then blocks in transact.
 * Only GetCurrUser reads a value back from the reply. The lookups return nothing directly: each
 * hands over a callback binder, and the results come back through IHqUserInfoProvider for a single
 * user or IHqUserInfoProvider2 for several.
 */
package com.talrara.heqia.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the platform service (HqPlatformService). Stub is the receiving side and
 * Proxy the calling side; both must agree on the descriptor, the codes and the order of fields.
 */
public interface IHqPlatformCore extends IInterface {

    public static abstract class Stub extends Binder implements IHqPlatformCore {
        private static final String DESCRIPTOR = "com.talrara.heqia.base.IHqPlatformCore";
        /**
         * Proxy and onTransact share codes 1 to 8; each must stay the same number on both sides,
         * or a call runs a different method.
         */
        static final int TRANSACTION_Init = 1;
        static final int TRANSACTION_GetCurrUser = 2;
        static final int TRANSACTION_GetUserById = 3;
        static final int TRANSACTION_GetUserByName = 4;
        static final int TRANSACTION_GetUserByIds = 5;
        static final int TRANSACTION_GetUserByNames = 6;
        static final int TRANSACTION_RegisterFileClickListner = 7;
        static final int TRANSACTION_HandleFileClick = 8;

        private static class Proxy implements IHqPlatformCore {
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

            /**
             * Sends the user first and the two strings after it, so HqUserBase.writeToParcel and
             * its CREATOR must write and read exactly the same fields; otherwise the strings are
             * read from the wrong position on the other side.
             */
            @Override
            public void Init(HqUserBase self, String enterprisecode, String imei) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // A null user travels as a 0 marker, a present one as 1 and its fields.
                        if (self != null) {
                            data.writeInt(1);
                            self.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                        data.writeString(enterprisecode);
                        data.writeString(imei);
                        // Flags 0 makes the call block until the service has run Init and written
                        // its reply.
                        this.mRemote.transact(TRANSACTION_Init, data, reply, 0);
                        // An exception the service wrote into the reply is rethrown here.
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

            /**
             * Reads the exception status first and then the marker and user, matching the order
             * onTransact writes them after running GetCurrUser; a 0 marker gives null.
             */
            @Override
            public HqUserBase GetCurrUser() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        this.mRemote.transact(TRANSACTION_GetCurrUser, data, reply, 0);
                        reply.readException();
                        // The return value is computed before finally recycles the reply, so the
                        // parcel is still readable while the user is built.
                        return reply.readInt() != 0 ? HqUserBase.CREATOR.createFromParcel(reply) : null;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                }
            }

            /**
             * The answer goes to provider, not to the return value; the provider's binder is sent
             * so the service can call OnGetUser back on the object that owns it.
             */
            @Override
            public void GetUserById(int id, IHqUserInfoProvider provider) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeInt(id);
                        // A null provider is written as a null binder and reaches the
                        // implementation as null.
                        data.writeStrongBinder(provider != null ? provider.asBinder() : null);
                        this.mRemote.transact(TRANSACTION_GetUserById, data, reply, 0);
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
            public void GetUserByName(String name, IHqUserInfoProvider provider) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(name);
                        data.writeStrongBinder(provider != null ? provider.asBinder() : null);
                        this.mRemote.transact(TRANSACTION_GetUserByName, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                }
            }

            /**
             * ids travels as one string, with no parsing on this side; the results arrive as an
             * array through IHqUserInfoProvider2.OnGetUsers.
             */
            @Override
            public void GetUserByIds(String ids, IHqUserInfoProvider2 provider) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(ids);
                        data.writeStrongBinder(provider != null ? provider.asBinder() : null);
                        this.mRemote.transact(TRANSACTION_GetUserByIds, data, reply, 0);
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
            public void GetUserByNames(String names, IHqUserInfoProvider2 provider) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(names);
                        data.writeStrongBinder(provider != null ? provider.asBinder() : null);
                        this.mRemote.transact(TRANSACTION_GetUserByNames, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                }
            }

            /**
             * The listener crosses as a binder; unless both sides share a process, the receiving
             * side gets a Proxy whose calls travel back to the listener's process.
             */
            @Override
            public void RegisterFileClickListner(IHqFileOnClickListener listener) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                        this.mRemote.transact(TRANSACTION_RegisterFileClickListner, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                }
            }

            /**
             * Sends the file extension before the download URL; onTransact reads them in that
             * order, so swapping either side swaps the two values.
             */
            @Override
            public void HandleFileClick(String fileExt, String downloadUrl) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(fileExt);
                        data.writeString(downloadUrl);
                        this.mRemote.transact(TRANSACTION_HandleFileClick, data, reply, 0);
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
                // Erasure removes the cast to T, so the RemoteException escapes as thrown while
                // the compiler treats it as unchecked.
                throw (T) thrown;
            }
        }

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in the same process
         * returns it.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself for a local binder, else a Proxy.
         */
        public static IHqPlatformCore asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Finds the object attached by the Stub constructor when the binder lives in this
            // process; for a binder from another process it gives null.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IHqPlatformCore)) {
                return new Proxy(binder);
            }
            return (IHqPlatformCore) iin;
        }

        /**
         * A Proxy answers with the remote binder it wraps, so passing either one across Binder
         * sends the binder of the real object.
         */
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_Init:
                    // Throws SecurityException when the caller's interface token differs from
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the marker and, for 1, the user's fields; the two strings come after
                    // them, in the order Proxy wrote them.
                    HqUserBase self = data.readInt() != 0 ? HqUserBase.CREATOR.createFromParcel(data) : null;
                    Init(self, data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_GetCurrUser:
                    data.enforceInterface(DESCRIPTOR);
                    HqUserBase _result = GetCurrUser();
                    // The status goes in before the result, matching Proxy, which calls
                    // readException before readInt.
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_GetUserById:
                    data.enforceInterface(DESCRIPTOR);
                    // asInterface turns the provider binder into a Proxy to the caller, or into
                    // null when the caller sent none.
                    GetUserById(data.readInt(), IHqUserInfoProvider.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_GetUserByName:
                    data.enforceInterface(DESCRIPTOR);
                    GetUserByName(data.readString(), IHqUserInfoProvider.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_GetUserByIds:
                    data.enforceInterface(DESCRIPTOR);
                    // GetUserByIds and GetUserByNames wrap the binder as IHqUserInfoProvider2, so
                    // their callbacks receive arrays rather than single users.
                    GetUserByIds(data.readString(), IHqUserInfoProvider2.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_GetUserByNames:
                    data.enforceInterface(DESCRIPTOR);
                    GetUserByNames(data.readString(), IHqUserInfoProvider2.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_RegisterFileClickListner:
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder gives a null listener here, which reaches
                    // RegisterFileClickListner unchanged.
                    RegisterFileClickListner(IHqFileOnClickListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_HandleFileClick:
                    data.enforceInterface(DESCRIPTOR);
                    HandleFileClick(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                // Replies with the descriptor alone, without checking the interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes other than the ones above go to Binder's own handling, which returns
                    // false for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void Init(HqUserBase self, String enterprisecode, String imei);

    /**
     * A null result crosses as a 0 marker, and Proxy then returns null.
     */
    HqUserBase GetCurrUser();

    void GetUserById(int id, IHqUserInfoProvider provider);

    void GetUserByName(String name, IHqUserInfoProvider provider);

    void GetUserByIds(String ids, IHqUserInfoProvider2 provider);

    void GetUserByNames(String names, IHqUserInfoProvider2 provider);

    void RegisterFileClickListner(IHqFileOnClickListener listener);

    void HandleFileClick(String fileExt, String downloadUrl);
}
