/*
 * Copies the database into a fixed file on external storage (backup) and writes that file back
 * (restore) through a remote BackupService, moving 64 KiB chunks. If no service is held, it binds
 * one using an intent chosen by the action, and the connection callback then runs the operation.
 * Once bound, the service stays in a field and later calls use it directly until it disconnects.
 * Each operation ends by logging whether the backup file exists.
 */
package net.quaritor.mobicontrol.backup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.FileUtils;
import net.quaritor.mobicontrol.util.IOUtils;

@Singleton
public class BackupRestore {
    public static final int CHUNK_SIZE = 65536;

    private final Context context;
    private final Logger logger;
    /**
     * This field is null until a connection is made and is set back to null on disconnect. The
     * start methods use that null check to choose between binding and running at once.
     */
    private BackupService service;

    @Inject
    public BackupRestore(Context context, BackupService service, Logger logger) {
        this.context = context;
        this.service = service;
        this.logger = logger;
        // Only logs whether a backup file is present; no other state is changed.
        updateBackupStatus();
    }

    private void updateBackupStatus() {
        File backup = new File(getBackupFileName());
        if (backup.exists()) {
            logger.debug("       Backup exist");
        } else {
            logger.debug("       No Backup exist");
        }
    }

    /**
     * When no service is held, the backup is deferred to onServiceConnected rather than run here.
     */
    public void startBackupService() {
        if (service == null) {
            startService("backup");
        } else {
            performBackup();
        }
    }

    public void startRestoreService() {
        if (service == null) {
            startService("restore");
        } else {
            performRestore();
        }
    }

    /**
     * Streams the backup file to the remote restore stream and commits only after every chunk has
     * been accepted. A chunk that is refused raises IOException, and any exception rolls the
     * remote stream back. If the file is missing, ros is still null, so no rollback is attempted.
     */
    private void performRestore() {
        RestoreOutputStream ros = null;
        InputStream source = null;
        try {
            source = new BufferedInputStream(new FileInputStream(getBackupFileName()));

            ros = service.getRestoreOutputStream();
            byte[] buffer = new byte[CHUNK_SIZE];

            // The counter starts at 1 so the loop is entered. read returns -1 at end of file,
            // which ends it.
            int readBytes = 1;
            while (readBytes > 0) {
                readBytes = source.read(buffer);
                if (readBytes > 0) {
                    byte[] data;
                    // Only a short final chunk is copied, so the remote side receives its exact
                    // length. For example, a 150000-byte file is sent as 65536, 65536 and an
                    // 18928-byte copy.
                    if (readBytes < CHUNK_SIZE) {
                        data = new byte[readBytes];
                        System.arraycopy(buffer, 0, data, 0, readBytes);
                    } else {
                        data = buffer;
                    }

                    if (!ros.writeChunk(data)) {
                        throw new IOException("Write failed");
                    }
                }
            }
            ros.commit();
            source.close();
        } catch (Exception e) {
            if (ros != null) {
                try {
                    ros.rollback();
                } catch (RemoteException e1) {
                    // ignore
                }
            }
            IOUtils.closeQuietly(source);
            logger.debug("       performRestore failed");
        }
        updateBackupStatus();
    }

    /**
     * Pulls chunks until the advertised length is used up or an empty chunk arrives. A length of
     * 150000 is counted down through 84464 and 18928 to -0 after the third chunk, which ends the
     * loop.
     */
    private void performBackup() {
        OutputStream destination = null;
        BackupInputStream bis = null;
        try {
            destination = new BufferedOutputStream(new FileOutputStream(getBackupFileName()));

            bis = service.getBackupInputStream();

            long dataLen = bis.getLength();
            while (dataLen > 0) {
                byte[] data = bis.readChunk();
                if (data.length == 0) {
                    break;
                }
                destination.write(data);
                dataLen -= data.length;
            }
            bis.close();
            // Each reference is cleared after a successful close so the catch block does not close
            // it a second time.
            bis = null;
            destination.close();
            destination = null;

        } catch (Exception e) {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e1) {
                    // ignore
                }
            }
            if (destination != null) {
                IOUtils.closeQuietly(destination);
                // On failure the partly written backup file is deleted so it is not later mistaken
                // for a complete backup.
                FileUtils.deleteFileByName(getBackupFileName());
            }
            logger.debug("       performBackup failed: " + e);
        }
        updateBackupStatus();
    }

    private void startService(String action) {
        logger.debug("       Starting service for: " + action);
        Intent serviceIntent = null;
        if ("backup".equals(action)) {
            // Backup binds the installer action with the installer category, while restore binds
            // the plain backup action. BackupManager accepts both actions.
            serviceIntent = new Intent("net.quaritor.mobicontrol.INSTALLER_BACKUP_SERVICE");
            serviceIntent.addCategory("net.quaritor.mobicontrol.installer");
        } else if ("restore".equals(action)) {
            serviceIntent = new Intent("net.quaritor.mobicontrol.BACKUP_SERVICE");
            serviceIntent.addCategory("net.quaritor.mobicontrol");
        }
        context.bindService(serviceIntent, new BackupServiceConnection(action), Context.BIND_AUTO_CREATE);
    }

    public void onClearClick(View v) {
        FileUtils.deleteFileByName(getBackupFileName());
        updateBackupStatus();
    }

    /**
     * Both operations and onClearClick use this one fixed path at the external storage root.
     */
    private String getBackupFileName() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/mc_backup.db";
    }

    private class BackupServiceConnection implements ServiceConnection {
        private String action;

        public BackupServiceConnection(String action) {
            this.action = action;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The proxy is kept in the field, so later start calls skip binding and run directly.
            service = BackupService.Stub.asInterface(iBinder);
            if ("backup".equals(action)) {
                performBackup();
            } else if ("restore".equals(action)) {
                performRestore();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    }
}
