/*
 * Defines a one-way Binder callback that delivers each account state, as a JSON string, to a
 * listener in another process. The Proxy side sends the string with FLAG_ONEWAY and no reply
 * parcel, so the sender never waits for the listener. The Stub side checks the interface token,
 * reads the string and passes it to onState.
 */
package com.sylera.account.bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface for observing the account state, as AccountBridgeParser JSON.
 */
public interface IAccountStateListener extends IInterface {
    String DESCRIPTOR = "com.sylera.account.bridge.IAccountStateListener";

    abstract class Stub extends Binder implements IAccountStateListener {
        static final int TRANSACTION_onState = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAccountStateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAccountStateListener) {
                return (IAccountStateListener) iin;
            }
            return new IAccountStateListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // No reply is written, because one-way calls come with no reply for the sender to
                // read.
                case TRANSACTION_onState: {
                    onState(data.readString());
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IAccountStateListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onState(String stateJson) throws RemoteException {
                // Only a data parcel is needed, since a one-way call has no reply.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(stateJson);
                    // FLAG_ONEWAY makes transact return at once; exceptions thrown by the listener
                    // never reach the sender, and one-way calls to the same binder are delivered
                    // in order.
                    mRemote.transact(TRANSACTION_onState, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    void onState(String stateJson) throws RemoteException;
}
