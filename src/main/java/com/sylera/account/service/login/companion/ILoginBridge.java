/*
 * Defines the Binder interface through which another process drives a login started from the
 * companion phone app: start it with a payload, confirm it, cancel it, report the companion
 * connection, and register or unregister state listeners. Stub decodes each incoming transaction
 * code, checks the interface token, reads the arguments and calls the implementation. Proxy sends
 * every method through one call helper that writes the token and then the argument, makes a
 * blocking transact and rethrows any exception found in the reply. _Parcel writes and reads a
 * nullable parcelable behind a presence int, and both sides use it, so its layout must stay the
 * same on each.
 */
package com.sylera.account.service.login.companion;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Commands from the companion phone app for a login on the glasses, and listeners for its state.
 */
public interface ILoginBridge extends IInterface {
    String DESCRIPTOR = "com.sylera.account.service.login.companion.ILoginBridge";

    abstract class Stub extends Binder implements ILoginBridge {

        /**
         * These codes are part of the wire contract with the other process; renumbering or
         * reordering them breaks callers built against the old values.
         */
        static final int TRANSACTION_startFromCompanion = 1;
        static final int TRANSACTION_confirmFromCompanion = 2;
        static final int TRANSACTION_cancel = 3;
        static final int TRANSACTION_setCompanionConnection = 4;
        static final int TRANSACTION_registerListener = 5;
        static final int TRANSACTION_unregisterListener = 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Within one process the local object is returned as it is and no parceling happens;
         * across processes the binder is wrapped in a Proxy. A null binder gives null.
         */
        public static ILoginBridge asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILoginBridge) {
                return (ILoginBridge) iin;
            }
            return new ILoginBridge.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked only for application codes; INTERFACE_TRANSACTION and the other
            // system codes pass without it.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startFromCompanion: {
                    // The presence int decides the argument, so a payload sent as null arrives
                    // here as null.
                    startFromCompanion(_Parcel.readTypedObject(data, StartLoginPayloadParcel.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_confirmFromCompanion: {
                    // confirmFromCompanion and cancel carry no arguments; their data holds only
                    // the token, and the reply holds only the no-exception marker.
                    confirmFromCompanion();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancel: {
                    cancel();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCompanionConnection: {
                    setCompanionConnection(_Parcel.readTypedObject(data, CompanionConnectionEvent.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerListener: {
                    // A null binder becomes a null listener, since asInterface returns null for
                    // null.
                    registerListener(ILoginStateListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterListener: {
                    unregisterListener(ILoginStateListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes outside the table, system codes included, go to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ILoginBridge {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** A call's data: the interface token, then its argument if [write] gives one. */
            private void call(int code, java.util.function.Consumer<Parcel> write) throws RemoteException {
                // Both parcels come from the pool and are recycled in the finally block, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come before the argument, because Stub checks it before it
                    // reads anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    write.accept(_data);
                    // Flags of 0 make every call two-way, so the caller blocks until the
                    // implementation in the other process returns.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows here any exception recorded in the reply, so remote failures
                    // surface in the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startFromCompanion(StartLoginPayloadParcel payload) throws RemoteException {
                // The payload is written with parcelable flags of 0, behind the presence int that
                // Stub reads first.
                call(TRANSACTION_startFromCompanion, data -> _Parcel.writeTypedObject(data, payload, 0));
            }

            @Override
            public void confirmFromCompanion() throws RemoteException {
                // The writer adds nothing, so the data holds only the interface token.
                call(TRANSACTION_confirmFromCompanion, data -> { });
            }

            @Override
            public void cancel() throws RemoteException {
                call(TRANSACTION_cancel, data -> { });
            }

            @Override
            public void setCompanionConnection(CompanionConnectionEvent event) throws RemoteException {
                call(TRANSACTION_setCompanionConnection, data -> _Parcel.writeTypedObject(data, event, 0));
            }

            @Override
            public void registerListener(ILoginStateListener listener) throws RemoteException {
                // A null listener is sent as a null binder, which Stub reads back as a null
                // listener.
                call(TRANSACTION_registerListener, data -> data.writeStrongBinder(listener != null ? listener.asBinder() : null));
            }

            @Override
            public void unregisterListener(ILoginStateListener listener) throws RemoteException {
                call(TRANSACTION_unregisterListener, data -> data.writeStrongBinder(listener != null ? listener.asBinder() : null));
            }
        }
    }

    /**
     * The payload may be null, since _Parcel encodes null as a presence int of 0.
     */
    void startFromCompanion(StartLoginPayloadParcel payload) throws RemoteException;

    void confirmFromCompanion() throws RemoteException;

    void cancel() throws RemoteException;

    void setCompanionConnection(CompanionConnectionEvent event) throws RemoteException;

    void registerListener(ILoginStateListener listener) throws RemoteException;

    void unregisterListener(ILoginStateListener listener) throws RemoteException;

    /**
     * Holds the nullable parcelable encoding that both Stub and Proxy use, so the write and read
     * sides cannot drift apart.
     */
    class _Parcel {
        /**
         * A nonzero int means an object follows and is built by the given CREATOR; 0 gives null,
         * and nothing further is read.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }

        private static void writeTypedObject(Parcel parcel, Parcelable value, int parcelableFlags) {
            // A leading int flags presence, as readTypedObject expects: 0 for null.
            if (value != null) {
                parcel.writeInt(1);
                // The object's fields follow the presence int directly, since readTypedObject
                // calls createFromParcel right after reading the int.
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
