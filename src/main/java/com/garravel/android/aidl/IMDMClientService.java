package com.garravel.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote interface (written as aidl would generate it) between the MDM client and the e-mail
 * agent: each side registers with the other and the client sends the agent its configuration.
 */
public interface IMDMClientService extends IInterface {

    ServiceResponse doRegister(RegisterRequest reg) throws RemoteException;

    ServiceResponse doCommand(String message) throws RemoteException;

    ServiceResponse configComplete(String message) throws RemoteException;

    ServiceResponse requestConfig() throws RemoteException;

    abstract class Stub extends Binder implements IMDMClientService {
        private static final String DESCRIPTOR = "com.garravel.android.aidl.IMDMClientService";
        static final int TRANSACTION_doRegister = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_doCommand = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_configComplete = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_requestConfig = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMDMClientService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMDMClientService) {
                return (IMDMClientService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            ServiceResponse response;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_doRegister:
                    data.enforceInterface(DESCRIPTOR);
                    RegisterRequest reg = data.readInt() != 0 ? RegisterRequest.CREATOR.createFromParcel(data) : null;
                    response = doRegister(reg);
                    break;
                case TRANSACTION_doCommand:
                    data.enforceInterface(DESCRIPTOR);
                    response = doCommand(data.readString());
                    break;
                case TRANSACTION_configComplete:
                    data.enforceInterface(DESCRIPTOR);
                    response = configComplete(data.readString());
                    break;
                case TRANSACTION_requestConfig:
                    data.enforceInterface(DESCRIPTOR);
                    response = requestConfig();
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            if (response != null) {
                reply.writeInt(1);
                response.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        private static class Proxy implements IMDMClientService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public ServiceResponse doRegister(RegisterRequest reg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (reg != null) {
                        data.writeInt(1);
                        reg.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    return call(TRANSACTION_doRegister, data);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public ServiceResponse doCommand(String message) throws RemoteException {
                return callWithString(TRANSACTION_doCommand, message);
            }

            @Override
            public ServiceResponse configComplete(String message) throws RemoteException {
                return callWithString(TRANSACTION_configComplete, message);
            }

            @Override
            public ServiceResponse requestConfig() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    return call(TRANSACTION_requestConfig, data);
                } finally {
                    data.recycle();
                }
            }

            private ServiceResponse callWithString(int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    return call(code, data);
                } finally {
                    data.recycle();
                }
            }

            private ServiceResponse call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? ServiceResponse.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
