// Stand-in for the device-agent app's AIDL interface (that app is not part of this project),
// written in the form of the AIDL-generated ILoginStateListener.
package com.dorritix.deviceagent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The device agent's IoT hub: module connection strings, the device token, and whether the user is
 * registered.
 */
public interface IIoTHub extends IInterface {
    String DESCRIPTOR = "com.dorritix.deviceagent.IIoTHub";

    abstract class Stub extends Binder implements IIoTHub {
        static final int TRANSACTION_connectionString = 1;
        static final int TRANSACTION_jwtToken = 2;
        static final int TRANSACTION_isUserRegisteredInForesight = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IIoTHub asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IIoTHub) {
                return (IIoTHub) iin;
            }
            return new IIoTHub.Stub.Proxy(obj);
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
                case TRANSACTION_connectionString: {
                    String result = connectionString(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_jwtToken: {
                    JWTResponseModel result = jwtToken();
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        // The flags are 0 here, where AIDL-generated code passes
                        // Parcelable.PARCELABLE_WRITE_RETURN_VALUE when writing a returned
                        // parcelable.
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_isUserRegisteredInForesight: {
                    boolean result = isUserRegisteredInForesight();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IIoTHub {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel call(int code, String argument) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null argument writes nothing to the parcel here, while AIDL-generated
                    // proxies write a null string in its place.
                    if (argument != null) {
                        data.writeString(argument);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public String connectionString(String moduleName) throws RemoteException {
                Parcel reply = call(TRANSACTION_connectionString, moduleName);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public JWTResponseModel jwtToken() throws RemoteException {
                Parcel reply = call(TRANSACTION_jwtToken, null);
                try {
                    return reply.readInt() != 0 ? JWTResponseModel.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isUserRegisteredInForesight() throws RemoteException {
                Parcel reply = call(TRANSACTION_isUserRegisteredInForesight, null);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }
        }
    }

    String connectionString(String moduleName) throws RemoteException;

    JWTResponseModel jwtToken() throws RemoteException;

    boolean isUserRegisteredInForesight() throws RemoteException;
}
