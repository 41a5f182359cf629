/*
 * Checked failure of a database backup, carrying the underlying IOException as its cause.
 */
package net.quaritor.mobicontrol.storage;

public class DatabaseBackupManagerException extends Exception {

    public DatabaseBackupManagerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
