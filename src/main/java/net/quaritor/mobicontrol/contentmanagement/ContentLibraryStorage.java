/*
 * Reads and clears content library rows in the shared settings database, creating the table on
 * each access. Each row maps a file id and version to a path on the device, which is returned
 * wrapped in a ContentInfoItem.
 */
package net.quaritor.mobicontrol.contentmanagement;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;

import net.quaritor.comm.ContentInfoItem;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.storage.DatabaseHelper;

/**
 * The content library files known to the device (file id, version, path on the device), kept in
 * the settings database.
 */
public class ContentLibraryStorage {
    static final String TABLE_NAME = "content_library";
    /**
     * The composite primary key allows only one row per file id and version, so a lookup finds at
     * most one path.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (file_id INTEGER NOT NULL, version INTEGER NOT NULL, system_path TEXT NOT NULL,"
            + " PRIMARY KEY (file_id, version))";

    private final DatabaseHelper databaseHelper;
    private final Logger logger;

    @Inject
    public ContentLibraryStorage(DatabaseHelper databaseHelper, Logger logger) {
        this.databaseHelper = databaseHelper;
        this.logger = logger;
    }

    private SQLiteDatabase getDb() {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        // Running CREATE TABLE IF NOT EXISTS on every access means the query and delete below
        // never hit a missing table, even on first use.
        db.execSQL(CREATE_TABLE);
        return db;
    }

    /**
     * @return the item, or null when the library has no such file version
     */
    public ContentInfoItem getItem(int fileId, int version) {
        final Cursor cursor = getDb().query(TABLE_NAME, new String[]{"system_path"}, "file_id = ? AND version = ?",
                new String[]{String.valueOf(fileId), String.valueOf(version)}, null, null, null);
        try {
            // An empty cursor gives null. The cursor is closed in finally even if reading the path
            // throws.
            return cursor.moveToFirst() ? new ContentInfoItem(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    public void cleanTable() {
        // A null where clause deletes every row, and delete returns how many rows it removed, for
        // example 0 on an empty table.
        final int count = getDb().delete(TABLE_NAME, null, null);
        logger.debug("[ContentLibraryStorage][cleanTable] %d items deleted", count);
    }
}
