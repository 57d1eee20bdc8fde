/*
 * Carries login state updates and companion connection events across a Binder boundary. A caller
 * gets an ILoginStateListener from Stub.asInterface. When the binder lives in another process,
 * that is a Proxy, which writes the interface token and the arguments into a Parcel and sends a
 * one-way transaction. The receiving Stub's onTransact checks the token, reads the arguments in
 * the same order and calls the implementation. _Parcel encodes a possibly null Parcelable behind a
 * leading presence flag.
 */
package com.sylera.account.service.login.companion;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Callback interface for observing login state changes.
 */
public interface ILoginStateListener extends IInterface {
    String DESCRIPTOR =
            "com.sylera.account.service.login.companion.ILoginStateListener";

    abstract class Stub extends Binder implements ILoginStateListener {

        /**
         * These codes are the wire contract between Proxy and Stub, so renumbering them on one
         * side only sends calls to the wrong method.
         */
        static final int TRANSACTION_onState = 1;
        static final int TRANSACTION_onCompanionConnectionChanged = 2;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, so callers in
            // the same process skip Parcel marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        public static ILoginStateListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object that implements the interface is returned as is; any other binder,
            // such as one from another process, is wrapped in a Proxy.
            if (((iin != null) && (iin instanceof ILoginStateListener))) {
                return ((ILoginStateListener) iin);
            }
            return new ILoginStateListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(
                int code,
                Parcel data,
                Parcel reply,
                int flags
        ) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only call transactions carry the interface token that the Proxy writes first, so
            // system codes such as INTERFACE_TRANSACTION are handled without checking it.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onState: {
                    String stateJson = data.readString();
                    // Nothing is written to reply because the Proxy sends these calls one-way with
                    // a null reply Parcel.
                    onState(stateJson);
                    return true;
                }
                case TRANSACTION_onCompanionConnectionChanged: {
                    // Reads the presence int first, so a null event sent by the Proxy arrives here
                    // as null.
                    CompanionConnectionEvent event =
                            _Parcel.readTypedObject(data, CompanionConnectionEvent.CREATOR);
                    onCompanionConnectionChanged(event);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ILoginStateListener {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onState(String stateJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(stateJson);
                    // FLAG_ONEWAY makes transact return without waiting for the remote onState to
                    // run.
                    mRemote.transact(TRANSACTION_onState, _data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onCompanionConnectionChanged(CompanionConnectionEvent event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, event, 0);
                    mRemote.transact(TRANSACTION_onCompanionConnectionChanged, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    void onState(String stateJson) throws RemoteException;

    void onCompanionConnectionChanged(CompanionConnectionEvent event) throws RemoteException;

    /**
     * No-op implementation whose asBinder returns null.
     */
    class Default implements ILoginStateListener {
        @Override
        public void onState(String stateJson) throws RemoteException {
        }

        @Override
        public void onCompanionConnectionChanged(CompanionConnectionEvent event) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    class _Parcel {

        private static <T> T readTypedObject(
                Parcel parcel, Parcelable.Creator<T> c) {
            // Mirrors writeTypedObject: 0 means null and any other value means the object's fields
            // follow, so writing a null event produces only the int 0.
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedObject(
                Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
