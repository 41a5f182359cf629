/*
 * Copies the settings database file, whose path comes from DatabaseHelper, byte for byte to a
 * backup file. getDatabaseBackupName only computes the default target, named after the injected
 * database name plus "_backup.db" in the app's cache folder. backupDatabase does the copy and
 * wraps any IOException in DatabaseBackupManagerException.
 */
package net.quaritor.mobicontrol.storage;

import android.content.Context;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.IOUtils;

/**
 * Copies the settings database file to a backup file in the app's cache folder.
 */
public class DatabaseBackupManager {

    private static final String BACKUP_SUFFIX = "_backup.db";

    private final Context context;

    private final DatabaseHelper databaseHelper;

    private final Logger logger;

    private final String databaseName;

    @Inject
    public DatabaseBackupManager(final Context context,
                                 final DatabaseHelper databaseHelper,
                                 final Logger logger,
                                 @StorageName final String databaseName) {
        this.context = context;
        this.databaseHelper = databaseHelper;
        this.logger = logger;
        this.databaseName = databaseName;
    }

    /**
     * Example: the database name "settings" gives <cacheDir>/settings_backup.db. The file is not
     * created here.
     */
    public String getDatabaseBackupName() {
        return new File(context.getCacheDir(), databaseName + BACKUP_SUFFIX).getAbsolutePath();
    }

    /**
     * Copies the database file to the given file, replacing it.
     */
    public synchronized void backupDatabase(final String backupFileName) throws DatabaseBackupManagerException {
        // The method is synchronized on this instance, so concurrent calls through the same
        // manager copy one after another.
        final String databasePath = databaseHelper.getDatabasePath();
        logger.debug("[DatabaseBackupManager] backup %s to %s", databasePath, backupFileName);
        // Both streams start as null so the finally block can reach whichever one was opened
        // before a failure.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(databasePath);
            // Opening truncates an existing file, so the copy replaces an earlier backup rather
            // than appending to it.
            out = new FileOutputStream(backupFileName);
            IOUtils.copyStream(in, out);
        } catch (final IOException e) {
            throw new DatabaseBackupManagerException("Failed to back up database " + databasePath, e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
