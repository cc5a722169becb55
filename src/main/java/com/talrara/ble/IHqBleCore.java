/*
 * Defines a Binder IPC contract for a connection service with five calls: register and unregister
 * an IHqBleListener, ask whether it is connected, and connect or disconnect. A service subclasses
 * Stub and implements the calls. Clients turn an IBinder into an IHqBleCore through asInterface
 * and get either the local object, when it is in the same process, or a Proxy that packs each call
 * into a Parcel. Proxy and onTransact must agree on the transaction codes and on the order in
 * which the header, arguments and results are written and read.
 */
package com.talrara.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHqBleCore extends IInterface {

    public static abstract class Stub extends Binder implements IHqBleCore {
        private static final String DESCRIPTOR = "com.talrara.ble.IHqBleCore";
        /**
         * Each code is paired with the literal number that the Proxy method of the same name
         * passes to transact. Changing one side without the other routes calls to the wrong
         * method.
         */
        static final int TRANSACTION_addListener = 1;
        static final int TRANSACTION_connect = 5;
        static final int TRANSACTION_disconnect = 4;
        static final int TRANSACTION_isConnected = 3;
        static final int TRANSACTION_removeListner = 2;

        private static class Proxy implements IHqBleCore {
            /**
             * Binder of the remote Stub; every proxied call goes through its transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public void addListener(IHqBleListener listener) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.talrara.ble.IHqBleCore");
                        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                        this.mRemote.transact(1, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                }
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void connect() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.talrara.ble.IHqBleCore");
                        this.mRemote.transact(5, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                }
            }

            public void disconnect() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.talrara.ble.IHqBleCore");
                        this.mRemote.transact(4, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                }
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            /**
             * The service writes the no-exception header first and then 1 or 0. readException must
             * therefore run before readInt, and any nonzero int read here counts as connected.
             */
            public boolean isConnected() {
                try {
                    boolean _result = false;
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.talrara.ble.IHqBleCore");
                        this.mRemote.transact(3, data, reply, 0);
                        reply.readException();
                        if (reply.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw rethrow(e);
                }
            }

            /**
             * Same wire format as addListener, but sent under code 2.
             */
            public void removeListner(IHqBleListener listener) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.talrara.ble.IHqBleCore");
                        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                        this.mRemote.transact(2, data, reply, 0);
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

        /**
         * Registers this object under DESCRIPTOR so that asInterface in the same process finds it
         * through queryLocalInterface and skips the Parcel round trip.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the local implementation when queryLocalInterface
         * finds one. Otherwise it wraps the binder in a new Proxy on every call.
         */
        public static IHqBleCore asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IHqBleCore)) {
                return new Proxy(binder);
            }
            return (IHqBleCore) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first checks the interface token that the Proxy wrote and then runs the
         * implementation. It writes the no-exception header before any result, matching the
         * Proxy's order of readException followed by reads. INTERFACE_TRANSACTION answers with the
         * descriptor, and unknown codes fall through to Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_addListener:
                    data.enforceInterface(DESCRIPTOR);
                    // For a cross-process caller, this wraps the sender's binder in a fresh Proxy.
                    // The listener object handed to addListener and the one later handed to
                    // removeListner are therefore different instances even for the same client
                    // listener, so matching them cannot rely on object identity.
                    addListener(com.talrara.ble.IHqBleListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeListner:
                    data.enforceInterface(DESCRIPTOR);
                    removeListner(com.talrara.ble.IHqBleListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isConnected:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isConnected();
                    reply.writeNoException();
                    // Encodes the boolean as 1 or 0, which the Proxy decodes as nonzero meaning
                    // true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_disconnect:
                    data.enforceInterface(DESCRIPTOR);
                    disconnect();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_connect:
                    data.enforceInterface(DESCRIPTOR);
                    connect();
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

    /**
     * When called from another process, the implementation runs on a binder thread rather than the
     * main thread.
     */
    void addListener(IHqBleListener listener);

    void connect();

    void disconnect();

    boolean isConnected();

    void removeListner(IHqBleListener listener);
}
