package net.quaritor.mobicontrol.backup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote interface (written as aidl would generate it) writing a database to restore chunk by
 * chunk; {@link #commit()} puts it in place, {@link #rollback()} drops it.
 */
public interface RestoreOutputStream extends IInterface {

    boolean writeChunk(byte[] data) throws RemoteException;

    void commit() throws RemoteException;

    void rollback() throws RemoteException;

    abstract class Stub extends Binder implements RestoreOutputStream {
        private static final String DESCRIPTOR = "net.quaritor.mobicontrol.backup.RestoreOutputStream";
        static final int TRANSACTION_writeChunk = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_commit = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_rollback = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RestoreOutputStream asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RestoreOutputStream) {
                return (RestoreOutputStream) local;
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
                case TRANSACTION_writeChunk:
                    data.enforceInterface(DESCRIPTOR);
                    boolean written = writeChunk(data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(written ? 1 : 0);
                    return true;
                case TRANSACTION_commit:
                    data.enforceInterface(DESCRIPTOR);
                    commit();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_rollback:
                    data.enforceInterface(DESCRIPTOR);
                    rollback();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements RestoreOutputStream {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean writeChunk(byte[] chunk) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(chunk);
                    remote.transact(TRANSACTION_writeChunk, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void commit() throws RemoteException {
                call(TRANSACTION_commit);
            }

            @Override
            public void rollback() throws RemoteException {
                call(TRANSACTION_rollback);
            }

            private void call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
