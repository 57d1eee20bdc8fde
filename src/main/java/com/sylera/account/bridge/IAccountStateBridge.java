/*
 * Defines a Binder interface across which one process reads the account state as a JSON string and
 * registers or unregisters listeners for its changes. Stub runs in the serving process: it decodes
 * each incoming transaction code, checks the interface token, calls the implementation and writes
 * the reply. Proxy runs in the caller: it writes the token and arguments, makes a blocking
 * transact and rethrows any exception that the reply carries. asInterface chooses between the two,
 * and listeners cross the boundary as binders that the serving side wraps with
 * IAccountStateListener.Stub.asInterface.
 */
package com.sylera.account.bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The account state bridge: the current state as AccountBridgeParser JSON, and listeners that get
 * each change.
 */
public interface IAccountStateBridge extends IInterface {
    /**
     * Both sides must use the same token: Proxy writes it first in every call, and Stub rejects
     * data whose token differs.
     */
    String DESCRIPTOR = "com.sylera.account.bridge.IAccountStateBridge";

    abstract class Stub extends Binder implements IAccountStateBridge {
        /**
         * These codes start at 1, the value of FIRST_CALL_TRANSACTION, so they fall inside the
         * range in which onTransact checks the token.
         */
        static final int TRANSACTION_getStateJson = 1;
        static final int TRANSACTION_registerListener = 2;
        static final int TRANSACTION_unregisterListener = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object itself when the binder lives in this process, so no parceling
         * happens; otherwise it wraps the binder in a Proxy. A null binder gives null.
         */
        public static IAccountStateBridge asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAccountStateBridge) {
                return (IAccountStateBridge) iin;
            }
            return new IAccountStateBridge.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only application codes carry a token; system codes such as INTERFACE_TRANSACTION are
            // answered without the check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getStateJson: {
                    // The no-exception marker must come before the result, because Proxy calls
                    // readException before it reads the string.
                    String result = getStateJson();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_registerListener: {
                    // A null binder from the caller becomes a null listener here, since
                    // asInterface returns null for null.
                    registerListener(IAccountStateListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterListener: {
                    unregisterListener(IAccountStateListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Holds only the remote binder, so each call is one transact with no state kept between
         * calls.
         */
        private static class Proxy implements IAccountStateBridge {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getStateJson() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags of 0 make this a two-way call, so the caller blocks until the other
                    // process has run getStateJson.
                    mRemote.transact(TRANSACTION_getStateJson, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerListener(IAccountStateListener listener) throws RemoteException {
                call(TRANSACTION_registerListener, listener);
            }

            @Override
            public void unregisterListener(IAccountStateListener listener) throws RemoteException {
                call(TRANSACTION_unregisterListener, listener);
            }

            /**
             * Shared by registerListener and unregisterListener, which differ only in their
             * transaction code; the data is the token followed by the listener's binder.
             */
            private void call(int code, IAccountStateListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, which the serving side reads back
                    // as null.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    String getStateJson() throws RemoteException;

    void registerListener(IAccountStateListener listener) throws RemoteException;

    void unregisterListener(IAccountStateListener listener) throws RemoteException;
}
