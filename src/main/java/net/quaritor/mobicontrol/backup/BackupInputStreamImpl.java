/*
 * Serves a freshly written database backup as a series of byte chunks through a binder stub. The
 * constructor asks the backup manager for a file name, writes the backup there, records its size
 * and opens a buffered stream on it. A caller reads getLength, calls readChunk until it has that
 * many bytes, and then calls close, which closes the stream and deletes the backup file.
 */
package net.quaritor.mobicontrol.backup;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.storage.DatabaseBackupManager;
import net.quaritor.mobicontrol.storage.DatabaseBackupManagerException;
import net.quaritor.mobicontrol.util.FileUtils;

public class BackupInputStreamImpl extends BackupInputStream.Stub {
    private final String backupFileName;
    /**
     * This is the file size measured right after the backup was written. The caller uses it to
     * know how many bytes to pull.
     */
    private final long databaseSize;
    private final InputStream databaseInputStream;
    /**
     * A single buffer is reused for every read.
     */
    private final byte[] buffer;
    private final Logger logger;

    private static final int CHUNK_SIZE = 65536;

    public BackupInputStreamImpl(DatabaseBackupManager backupManager, Logger logger) throws DatabaseBackupManagerException, FileNotFoundException {
        this.logger = logger;
        backupFileName = backupManager.getDatabaseBackupName();
        backupManager.backupDatabase(backupFileName);
        File dbFile = new File(backupFileName);
        databaseSize = dbFile.length();
        databaseInputStream = new BufferedInputStream(new FileInputStream(backupFileName), CHUNK_SIZE);
        buffer = new byte[CHUNK_SIZE];
    }

    @Override
    public long getLength() {
        return databaseSize;
    }

    @Override
    public byte[] readChunk() {
        try {
            int readBytes = databaseInputStream.read(buffer);
            // A short read returns a copy trimmed to the bytes actually read, so for example a
            // 1000-byte read gives a 1000-byte array. A full 65536-byte read returns the shared
            // buffer itself, whose contents are overwritten by the next call.
            if (readBytes < CHUNK_SIZE) {
                byte[] resultChunk = new byte[readBytes];
                System.arraycopy(buffer, 0, resultChunk, 0, readBytes);
                return resultChunk;
            } else {
                return buffer;
            }
        } catch (IOException e) {
            logger.error("Cannot read database file", e);
            // On a read error the caller gets null instead of an exception.
            return null;
        }
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    public void close() {
        try {
            databaseInputStream.close();
            // The backup file is deleted only after its stream has been closed, so the temporary
            // copy does not outlive the transfer.
            FileUtils.deleteFileByName(backupFileName);
        } catch (IOException e) {
            logger.error("Cannot close database file", e);
        }
    }
}
