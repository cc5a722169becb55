/*
 * Defines a Binder IPC callback contract through which a connection service reports events back to
 * a client. The events are state changes, received data, page-turn signals, sync completion, sync
 * error, sync cancellation, parse errors, command responses, storage-clean results and pen
 * actions. A client subclasses Stub, implements the ten callbacks and hands its binder over, for
 * example through IHqBleCore.addListener. The service reaches it through asInterface, usually as a
 * Proxy that marshals each call into a Parcel. Unlike IHqBleCore's proxy, these methods declare
 * RemoteException, so the calling side has to handle transport failures itself.
 */
package com.talrara.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHqBleListener extends IInterface {

    public static abstract class Stub extends Binder implements IHqBleListener {
        private static final String DESCRIPTOR = "com.talrara.ble.IHqBleListener";
        /**
         * Each value must match the literal code passed by the Proxy method of the same name. The
         * codes run from 1 to 10 without gaps, and any new callback needs a new unused code on
         * both sides.
         */
        static final int TRANSACTION_OnDataReceived = 2;
        static final int TRANSACTION_OnGetCleanStorageResult = 9;
        static final int TRANSACTION_OnGetCmdResponse = 8;
        static final int TRANSACTION_OnParseDataError = 7;
        static final int TRANSACTION_OnPenAction = 10;
        static final int TRANSACTION_OnShouldTurnPage = 3;
        static final int TRANSACTION_OnStateChanged = 1;
        static final int TRANSACTION_OnSyncDataCanceled = 6;
        static final int TRANSACTION_OnSyncDataCompleted = 4;
        static final int TRANSACTION_OnSyncDataError = 5;

        private static class Proxy implements IHqBleListener {
            /**
             * Binder of the remote listener Stub that every callback is transacted on.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Writes the string first and the int second. onTransact reads them back in that
             * order, so reordering either side would hand the values to the wrong parameters or
             * fail to read them.
             */
            public void OnDataReceived(String data, int date) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(data);
                    _data.writeInt(date);
                    this.mRemote.transact(2, _data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the boolean as an int, 1 for true and 0 for false. The Stub decodes any
             * nonzero value as true, so both sides must keep using writeInt and readInt for it.
             */
            public void OnGetCleanStorageResult(boolean success) throws RemoteException {
                int i = 0;
                Parcel _data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (success) {
                        i = 1;
                    }
                    _data.writeInt(i);
                    this.mRemote.transact(9, _data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes cmd before result. The Stub's two readInt calls rely on Java's left-to-right
             * argument evaluation to restore them in the same order.
             */
            public void OnGetCmdResponse(int cmd, int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(cmd);
                    _data.writeInt(result);
                    this.mRemote.transact(8, _data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends a single byte with writeByte, which the Stub reads back with readByte. Both
             * sides must use the byte methods for the Parcel positions to line up.
             */
            public void OnParseDataError(byte error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeByte(error);
                    this.mRemote.transact(7, _data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _data.recycle();
                }
            }

            public void OnPenAction(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(code);
                    this.mRemote.transact(10, _data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Carries only the interface token. The three argument-free callbacks differ on the
             * wire only by their codes: 3 for this one, 5 for OnSyncDataError and 6 for
             * OnSyncDataCanceled.
             */
            public void OnShouldTurnPage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(3, _data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Flags 0 make every callback two-way. The service thread that invokes it waits until
             * the client's onTransact has run the implementation and replied, so a slow client
             * callback delays the caller.
             */
            public void OnStateChanged(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(state);
                    this.mRemote.transact(1, _data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _data.recycle();
                }
            }

            public void OnSyncDataCanceled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(6, _data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _data.recycle();
                }
            }

            public void OnSyncDataCompleted(String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(data);
                    this.mRemote.transact(4, _data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _data.recycle();
                }
            }

            public void OnSyncDataError() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(5, _data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    _data.recycle();
                }
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }
        }

        /**
         * Registers this object under DESCRIPTOR. A listener living in the same process as the
         * service is then called directly, without marshalling.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the local Stub when queryLocalInterface finds one in
         * this process. Otherwise it creates a new Proxy each time, so two calls with the same
         * binder give distinct wrapper objects.
         */
        public static IHqBleListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IHqBleListener)) {
                return new Proxy(binder);
            }
            return (IHqBleListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the interface token, reads the arguments in the order the Proxy wrote
         * them and calls the implementation. It then writes the no-exception header that the
         * Proxy's readException expects. INTERFACE_TRANSACTION returns the descriptor, and unknown
         * codes go to Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Declared once for all cases but set only by the clean-storage case. Starting at
            // false lets a 0 from the sender decode as false without another branch.
            boolean _arg0 = false;
            switch (code) {
                case TRANSACTION_OnStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    OnStateChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_OnDataReceived:
                    data.enforceInterface(DESCRIPTOR);
                    // readString runs before readInt because Java evaluates arguments left to
                    // right, which matches the Proxy's write order.
                    OnDataReceived(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_OnShouldTurnPage:
                    data.enforceInterface(DESCRIPTOR);
                    OnShouldTurnPage();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_OnSyncDataCompleted:
                    data.enforceInterface(DESCRIPTOR);
                    OnSyncDataCompleted(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_OnSyncDataError:
                    data.enforceInterface(DESCRIPTOR);
                    OnSyncDataError();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_OnSyncDataCanceled:
                    data.enforceInterface(DESCRIPTOR);
                    OnSyncDataCanceled();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_OnParseDataError:
                    data.enforceInterface(DESCRIPTOR);
                    OnParseDataError(data.readByte());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_OnGetCmdResponse:
                    data.enforceInterface(DESCRIPTOR);
                    // The first readInt yields cmd and the second yields result, mirroring the
                    // Proxy's write order.
                    OnGetCmdResponse(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_OnGetCleanStorageResult:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int decodes as true, so the Proxy's 1-for-true encoding
                    // round-trips correctly.
                    if (data.readInt() != 0) {
                        _arg0 = true;
                    }
                    OnGetCleanStorageResult(_arg0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_OnPenAction:
                    data.enforceInterface(DESCRIPTOR);
                    OnPenAction(data.readInt());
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
     * When invoked from another process, each callback runs on a binder thread of the listener's
     * process, not its main thread.
     */
    void OnDataReceived(String data, int date) throws RemoteException;

    void OnGetCleanStorageResult(boolean success) throws RemoteException;

    void OnGetCmdResponse(int cmd, int result) throws RemoteException;

    void OnParseDataError(byte error) throws RemoteException;

    void OnPenAction(int code) throws RemoteException;

    void OnShouldTurnPage() throws RemoteException;

    void OnStateChanged(int state) throws RemoteException;

    void OnSyncDataCanceled() throws RemoteException;

    void OnSyncDataCompleted(String data) throws RemoteException;

    void OnSyncDataError() throws RemoteException;
}
