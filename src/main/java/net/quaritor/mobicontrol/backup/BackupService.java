package net.quaritor.mobicontrol.backup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote interface (written as aidl would generate it) of the backup service: it hands out the
 * agent's database and takes one back to restore.
 */
public interface BackupService extends IInterface {

    BackupInputStream getBackupInputStream() throws RemoteException;

    RestoreOutputStream getRestoreOutputStream() throws RemoteException;

    abstract class Stub extends Binder implements BackupService {
        private static final String DESCRIPTOR = "net.quaritor.mobicontrol.backup.BackupService";
        static final int TRANSACTION_getBackupInputStream = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getRestoreOutputStream = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static BackupService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof BackupService) {
                return (BackupService) local;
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
                case TRANSACTION_getBackupInputStream:
                    data.enforceInterface(DESCRIPTOR);
                    BackupInputStream inputStream = getBackupInputStream();
                    reply.writeNoException();
                    reply.writeStrongBinder(inputStream != null ? inputStream.asBinder() : null);
                    return true;
                case TRANSACTION_getRestoreOutputStream:
                    data.enforceInterface(DESCRIPTOR);
                    RestoreOutputStream outputStream = getRestoreOutputStream();
                    reply.writeNoException();
                    reply.writeStrongBinder(outputStream != null ? outputStream.asBinder() : null);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements BackupService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public BackupInputStream getBackupInputStream() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getBackupInputStream, data, reply, 0);
                    reply.readException();
                    return BackupInputStream.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public RestoreOutputStream getRestoreOutputStream() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getRestoreOutputStream, data, reply, 0);
                    reply.readException();
                    return RestoreOutputStream.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
