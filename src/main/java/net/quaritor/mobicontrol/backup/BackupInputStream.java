package net.quaritor.mobicontrol.backup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote interface (written as aidl would generate it) reading a database backup chunk by chunk.
 */
public interface BackupInputStream extends IInterface {

    long getLength() throws RemoteException;

    byte[] readChunk() throws RemoteException;

    void close() throws RemoteException;

    abstract class Stub extends Binder implements BackupInputStream {
        private static final String DESCRIPTOR = "net.quaritor.mobicontrol.backup.BackupInputStream";
        static final int TRANSACTION_getLength = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_readChunk = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static BackupInputStream asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof BackupInputStream) {
                return (BackupInputStream) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getLength:
                    data.enforceInterface(DESCRIPTOR);
                    long length = getLength();
                    reply.writeNoException();
                    reply.writeLong(length);
                    return true;
                case TRANSACTION_readChunk:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] chunk = readChunk();
                    reply.writeNoException();
                    reply.writeByteArray(chunk);
                    return true;
                case TRANSACTION_close:
                    data.enforceInterface(DESCRIPTOR);
                    close();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements BackupInputStream {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public long getLength() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getLength, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] readChunk() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_readChunk, data, reply, 0);
                    reply.readException();
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void close() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_close, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
