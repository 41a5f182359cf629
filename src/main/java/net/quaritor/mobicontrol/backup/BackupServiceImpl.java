/*
 * Implements the backup service stub. For a backup it returns a stream object built on the
 * database backup manager. For a restore it opens a file named after the backup plus a suffix and
 * returns a stream that appends each received chunk to that file. Commit replaces the settings
 * database with that file under a lock on the database helper and then reopens it; rollback
 * deletes the file. Either getter logs the cause and returns null when its stream cannot be
 * created.
 */
package net.quaritor.mobicontrol.backup;

import com.google.inject.Inject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.storage.DatabaseBackupManager;
import net.quaritor.mobicontrol.storage.DatabaseHelper;
import net.quaritor.mobicontrol.util.FileUtils;
import net.quaritor.mobicontrol.util.IOUtils;

/**
 * The backup service: hands out a copy of the agent's database ({@link BackupInputStreamImpl}) and
 * takes a database in to replace it ({@link #getRestoreOutputStream()}).
 */
public class BackupServiceImpl extends BackupService.Stub {

    /**
     * Appended to the backup name so that incoming restore data goes to a separate file instead of
     * the backup file itself.
     */
    private static final String RESTORE_SUFFIX = ".restore";

    private final DatabaseBackupManager backupManager;
    private final Logger logger;

    @Inject
    public BackupServiceImpl(DatabaseBackupManager backupManager, Logger logger) {
        this.backupManager = backupManager;
        this.logger = logger;
    }

    @Override
    public BackupInputStream getBackupInputStream() {
        try {
            // Any exception from the constructor, checked or unchecked, is logged and becomes null
            // for the remote caller.
            return new BackupInputStreamImpl(backupManager, logger);
        } catch (Exception e) {
            logger.error("[BackupServiceImpl][getBackupInputStream] Cannot back up the database", e);
            return null;
        }
    }

    @Override
    public RestoreOutputStream getRestoreOutputStream() {
        try {
            return new DatabaseRestoreOutputStream(backupManager.getDatabaseBackupName() + RESTORE_SUFFIX);
        } catch (IOException e) {
            logger.error("[BackupServiceImpl][getRestoreOutputStream] Cannot open the restore file", e);
            return null;
        }
    }

    /**
     * Collects the chunks in a file next to the backup; on commit the settings database is closed,
     * replaced by that file and opened again.
     */
    private class DatabaseRestoreOutputStream extends RestoreOutputStream.Stub {
        private final String fileName;
        private final OutputStream outputStream;

        DatabaseRestoreOutputStream(String fileName) throws IOException {
            this.fileName = fileName;
            // Buffering turns many small chunks into fewer disk writes, but data reaches the file
            // only when it is flushed or closed, which commit and rollback do first.
            this.outputStream = new BufferedOutputStream(new FileOutputStream(fileName));
        }

        @Override
        public boolean writeChunk(byte[] data) {
            try {
                // Chunks are appended in arrival order. False tells the caller this chunk failed,
                // and the stream stays open so commit or rollback can still close it.
                outputStream.write(data);
                return true;
            } catch (IOException e) {
                logger.error("[BackupServiceImpl][writeChunk] Cannot write the restore file", e);
                return false;
            }
        }

        @Override
        public void commit() {
            // Closing flushes the buffer, so the whole received file is on disk before it is
            // copied.
            IOUtils.closeQuietly(outputStream);
            DatabaseHelper databaseHelper = BaseApplication.getInjector().getInstance(DatabaseHelper.class);
            InputStream in = null;
            OutputStream out = null;
            // Holding the helper's lock keeps any other code that synchronizes on the same helper
            // from reaching the database while its file is swapped.
            synchronized (databaseHelper) {
                // The database is closed before its file is replaced, so no open connection keeps
                // using the old file.
                databaseHelper.close();
                File databaseFile = new File(String.valueOf(databaseHelper.getDatabasePath()));
                // The copy goes to a temporary file and is then renamed over the database, so a
                // failed copy leaves the existing database file untouched.
                File tempFile = new File(databaseFile.getPath() + ".tmp");
                try {
                    in = new FileInputStream(fileName);
                    out = new FileOutputStream(tempFile);
                    IOUtils.copyStream(in, out);
                    // Closed before the rename so all bytes are written first; the later quiet
                    // close in finally then does nothing.
                    out.close();
                    // A failed rename becomes an IOException so it takes the same logging path as
                    // a failed copy.
                    if (!tempFile.renameTo(databaseFile)) {
                        throw new IOException("Cannot replace " + databaseFile.getPath());
                    }
                    logger.info("[BackupServiceImpl][commit] Database restored from %s", fileName);
                } catch (IOException e) {
                    logger.error("[BackupServiceImpl][commit] Cannot restore the database", e);
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                    tempFile.delete();
                    FileUtils.deleteFileByName(fileName);
                    databaseHelper.open();
                }
            }
        }

        @Override
        public void rollback() {
            IOUtils.closeQuietly(outputStream);
            // The buffered stream is closed before the delete; a failed delete is only logged.
            if (!new File(fileName).delete()) {
                logger.warn("[BackupServiceImpl][rollback] Cannot delete %s", fileName);
            }
        }
    }
}
