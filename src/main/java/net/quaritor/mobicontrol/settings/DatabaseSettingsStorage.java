/*
 * Stores settings as rows of section, key and value text in one SQLite table, and rebuilds
 * StorageValue and SettingsStorageSection results from those rows. Each method fetches the
 * database from the helper on every call and closes its cursor in a finally block. Single values
 * are written through insert, which replaces clashing rows rather than failing. setSection deletes
 * and rewrites a whole section inside one transaction. Section reads order rows by rowid, so keys
 * come back in the order their rows were written.
 */
package net.quaritor.mobicontrol.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.storage.DatabaseHelper;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * Settings kept in the "settings" table of the settings database, one row per section and key.
 */
public class DatabaseSettingsStorage implements SettingsStorage {

    static final String TABLE = "settings";
    static final String FIELD_SECTION = "section";
    static final String FIELD_KEY = "key";
    static final String FIELD_VALUE = "value";

    private static final String SECTION_SELECTOR = FIELD_SECTION + " = ?";
    private static final String KEY_SELECTOR = FIELD_SECTION + " = ? AND " + FIELD_KEY + " = ?";
    private static final String[] KEY_VALUE_COLUMNS = {FIELD_KEY, FIELD_VALUE};
    private static final String[] ALL_COLUMNS = {FIELD_SECTION, FIELD_KEY, FIELD_VALUE};
    /**
     * Used as the ORDER BY clause; rowid normally grows with each insert, and the LinkedHashMap
     * inside SettingsStorageSection keeps that order.
     */
    private static final String ROW_ORDER = "rowid";

    private final DatabaseHelper databaseHelper;

    @Inject
    public DatabaseSettingsStorage(final DatabaseHelper databaseHelper) {
        Assert.notNull(databaseHelper, "databaseHelper parameter can't be null.");
        this.databaseHelper = databaseHelper;
    }

    @Override
    public void clearAll() {
        // With a null selection and null arguments, every row of every section is deleted.
        getDb().delete(TABLE, null, null);
    }

    @Override
    @NotNull
    public StorageValue getValue(final StorageKey key) {
        final Cursor cursor = getDb().query(TABLE, new String[]{FIELD_VALUE}, KEY_SELECTOR,
                new String[]{key.getSection(), key.getKey()}, null, null, null);
        try {
            // No matching row gives an empty value instead of null, which keeps the @NotNull
            // contract; for example, an unknown key Shield.DefSched returns StorageValue.empty().
            return cursor.moveToFirst() ? StorageValue.fromString(cursor.getString(0)) : StorageValue.empty();
        } finally {
            cursor.close();
        }
    }

    /**
     * @return false when the row could not be written
     */
    @Override
    public boolean setValue(final StorageKey key, final StorageValue newValue) {
        return insert(getDb(), key.getSection(), key.getKey(), newValue);
    }

    @Override
    public void deleteKey(final StorageKey key) {
        getDb().delete(TABLE, KEY_SELECTOR, new String[]{key.getSection(), key.getKey()});
    }

    @Override
    @NotNull
    public SettingsStorageSection getSection(final String sectionName) {
        final SettingsStorageSection section = new SettingsStorageSection(sectionName);
        final Cursor cursor = getDb().query(TABLE, KEY_VALUE_COLUMNS, SECTION_SELECTOR, new String[]{sectionName},
                null, null, ROW_ORDER);
        try {
            while (cursor.moveToNext()) {
                section.put(cursor.getString(0), StorageValue.fromString(cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return section;
    }

    /**
     * The stored section is replaced by the given one as a whole.
     */
    @Override
    public void setSection(final SettingsStorageSection section) {
        final SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            // Deleting first drops keys that are missing from the new section. If anything throws
            // before setTransactionSuccessful, endTransaction rolls the delete back as well. A
            // false result from insert does not stop the loop.
            db.delete(TABLE, SECTION_SELECTOR, new String[]{section.getName()});
            for (final String key : section.keySet()) {
                insert(db, section.getName(), key, section.get(key));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public List<SettingsStorageSection> getAllSections() {
        final List<SettingsStorageSection> result = new ArrayList<>();
        // Sorting by section and then by rowid puts each section's rows next to each other, which
        // the grouping below relies on.
        final Cursor cursor = getDb().query(TABLE, ALL_COLUMNS, null, null, null, null, FIELD_SECTION + ", " + ROW_ORDER);
        try {
            SettingsStorageSection current = null;
            while (cursor.moveToNext()) {
                final String sectionName = cursor.getString(0);
                // A new section starts whenever the name changes; for example, rows (A,k1),
                // (A,k2), (B,k3) give section A with k1 and k2 and section B with k3, and an empty
                // table gives an empty list.
                if (current == null || !current.getName().equals(sectionName)) {
                    current = new SettingsStorageSection(sectionName);
                    result.add(current);
                }
                current.put(cursor.getString(1), StorageValue.fromString(cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public void deleteSection(final String sectionName) {
        getDb().delete(TABLE, SECTION_SELECTOR, new String[]{sectionName});
    }

    private static boolean insert(final SQLiteDatabase db, final String section, final String key, final StorageValue value) {
        final ContentValues cv = new ContentValues();
        cv.put(FIELD_SECTION, section);
        cv.put(FIELD_KEY, key);
        // getString is asked with null as its default; a null here is stored as SQL NULL.
        cv.put(FIELD_VALUE, value.getString(null));
        // CONFLICT_REPLACE removes any row the new one clashes with under the table's constraints
        // instead of failing; insertWithOnConflict returns -1 on error, which becomes false.
        return db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    private SQLiteDatabase getDb() {
        return databaseHelper.getDatabase();
    }
}
