/*
 * Persists package descriptors in the SQLite packages table of the database that DatabaseHelper
 * provides, and answers the queries the packaging code needs. A descriptor's id tells whether it
 * has a row: save inserts and writes the new row id back, update and delete require an id, and
 * delete clears it again. Every read query turns rows into descriptors through fromCursor. The
 * bulk methods settle rows waiting to be reported: installed reports become Installed rows,
 * uninstalled reports are removed.
 */
package net.quaritor.mobicontrol.packager.pcg;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.storage.DatabaseHelper;
import net.quaritor.mobicontrol.storage.StorageRuntimeException;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps PackageDescriptor rows in the packages table. An agentWipe message clears all but the installed rows.
 */
@SubscribeTo(destinations = {"net.quaritor.mobicontrol.agentWipe"})
public class PackageDescriptorStorage implements MessageListener {

    private final Logger logger;
    // The database is fetched from this helper on each call through getDb rather than kept in a
    // field.
    private final DatabaseHelper databaseHelper;

    @Inject
    public PackageDescriptorStorage(DatabaseHelper databaseHelper,
                                    Logger logger) {
        this.logger = logger;
        this.databaseHelper = databaseHelper;
    }

    // Chooses by id alone: a null id inserts a new row, any other id updates the row with that id,
    // which must exist.
    public void saveOrUpdate(PackageDescriptor descriptor) {
        if (descriptor.getId() == null) {
            save(descriptor);
        } else {
            update(descriptor);
        }
    }

    // Rejects a descriptor that already has an id. The id column is left out of the values, so
    // SQLite assigns it; insert returns -1 on failure, which becomes a StorageRuntimeException,
    // and otherwise the new id is stored in the descriptor.
    public void save(PackageDescriptor descriptor) {
        if (descriptor == null) {
            throw new IllegalArgumentException("Passed descriptor can't be null.");
        }
        if (descriptor.getId() != null) {
            throw new IllegalArgumentException("Descriptor can't have assigned id value. Use update method instead.");
        }

        ContentValues values = toContentValues(descriptor);
        long newId = getDb().insert(PackageDescriptorTable.TABLE_NAME, null, values);
        if (newId == -1) {
            throw new StorageRuntimeException("Failed to add new package descriptor row.");
        }
        descriptor.setId(newId);
    }

    // Rewrites every column of the row with the matching id. Exactly one row must change: a
    // descriptor whose row was deleted gives 0 and throws StorageRuntimeException.
    public void update(PackageDescriptor descriptor) {
        if (descriptor == null) {
            throw new IllegalArgumentException("Passed descriptor can't be null.");
        }
        if (descriptor.getId() == null) {
            throw new IllegalArgumentException("Descriptor should have assigned id value. Use save method instead.");
        }
        final ContentValues values = toContentValues(descriptor);
        final int affectedRows = getDb().update(
                PackageDescriptorTable.TABLE_NAME,
                values,
                PackageDescriptorTable.ID_COLUMN + '=' + descriptor.getId(),
                null);
        if (affectedRows != 1) {
            throw new StorageRuntimeException("Unexpected affected rows count after update. Expected 1, but was " + affectedRows);
        }
    }

    // Removes the row by id, then clears the descriptor's id, so a later saveOrUpdate inserts it
    // as a new row. Any count other than one throws before the id is cleared.
    public void delete(PackageDescriptor descriptor) {
        if (descriptor == null) {
            throw new IllegalArgumentException("Passed descriptor can't be null.");
        }
        if (descriptor.getId() == null) {
            throw new IllegalArgumentException("Descriptor should have assigned id value. Use save method instead.");
        }
        final int affectedRows = getDb().delete(PackageDescriptorTable.TABLE_NAME,
                PackageDescriptorTable.ID_COLUMN + " = " + descriptor.getId(), null);

        if (affectedRows != 1) {
            throw new StorageRuntimeException("Unexpected affected rows count after delete. Expected 1, but was " + affectedRows);
        }

        descriptor.setId(null);

    }

    // Returns null when no row has the name and throws StorageRuntimeException when several do;
    // the cursor is closed on each path before returning or throwing.
    public PackageDescriptor findByName(String name) {
        Cursor cursor = getDb().query(
                PackageDescriptorTable.TABLE_NAME,
                PackageDescriptorTable.COLUMNS,
                PackageDescriptorTable.NAME_COLUMN + " = ?",
                new String[]{name},
                null,
                null,
                null);

        PackageDescriptor packageDescriptor;
        if (cursor.getCount() == 0) {
            packageDescriptor = null;
        } else if (cursor.getCount() > 1) {
            final int count = cursor.getCount();
            cursor.close();
            throw new StorageRuntimeException("More than one package were returned. Count: " + count);
        } else {
            cursor.moveToFirst();
            packageDescriptor = fromCursor(cursor);
        }
        cursor.close();
        return packageDescriptor;
    }

    // Selects rows with an install time above zero and not later than date whose state is not
    // Installed. Example: with date at 1000 ms, rows timed 0, 500 and 1500 give only the 500 row,
    // and only if it is not Installed. The time goes into the SQL as a number; the state is bound
    // as an argument.
    public List<PackageDescriptor> findPending(Date date) {
        StringBuilder selection = new StringBuilder();
        selection.append(PackageDescriptorTable.INSTALL_DATE_COLUMN).append(" <= ").append(date.getTime());
        selection.append(" AND ");
        selection.append(PackageDescriptorTable.INSTALL_DATE_COLUMN).append(" > 0");
        selection.append(" AND ");
        selection.append(PackageDescriptorTable.STATE_COLUMN).append(" <> ?");

        Cursor cursor = getDb().query(
                PackageDescriptorTable.TABLE_NAME,
                PackageDescriptorTable.COLUMNS,
                selection.toString(),
                new String[]{PackageState.Installed.getCommand()},
                null,
                null,
                null);

        List<PackageDescriptor> packages = fromCursorAsList(cursor);
        cursor.close();

        return packages;
    }

    // Never returns null; no Installed rows give an empty list.
    public @NotNull
    List<PackageDescriptor> findInstalled() {

        Cursor cursor = getDb().query(
                PackageDescriptorTable.TABLE_NAME,
                PackageDescriptorTable.COLUMNS,
                PackageDescriptorTable.STATE_COLUMN + " = ?",
                new String[]{PackageState.Installed.getCommand()},
                null,
                null,
                null);

        List<PackageDescriptor> packages = fromCursorAsList(cursor);
        cursor.close();

        return packages;
    }

    // Reads from the first row to the last, whatever the cursor's current position; an empty
    // cursor gives an empty list. The caller still closes the cursor.
    static List<PackageDescriptor> fromCursorAsList(Cursor cursor) {
        ArrayList<PackageDescriptor> packages = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PackageDescriptor pkgDescriptor = fromCursor(cursor);
                packages.add(pkgDescriptor);
                cursor.moveToNext();
            }
        }
        return packages;
    }

    // Reads the current row by column name, so the query's projection must include every column in
    // PackageDescriptorTable.COLUMNS; getColumnIndex returns -1 for a missing one.
    static PackageDescriptor fromCursor(Cursor cursor) {
        final Long id = cursor.getLong(cursor.getColumnIndex(PackageDescriptorTable.ID_COLUMN));
        final String name = cursor.getString(cursor.getColumnIndex(PackageDescriptorTable.NAME_COLUMN));
        final String stateString = cursor.getString(cursor.getColumnIndex(PackageDescriptorTable.STATE_COLUMN));

        PackageState state = PackageState.fromCommandString(stateString);

        final String version = cursor.getString(cursor.getColumnIndex(PackageDescriptorTable.VERSION_COLUMN));
        final Long installDate = cursor.getLong(cursor.getColumnIndex(PackageDescriptorTable.INSTALL_DATE_COLUMN));

        final String packageId = cursor.getString(cursor.getColumnIndex(PackageDescriptorTable.PACKAGE_ID_COLUMN));

        final int dsStatus = cursor.getInt(cursor.getColumnIndex(PackageDescriptorTable.DS_STATUS));
        final int useUTC = cursor.getInt(cursor.getColumnIndex(PackageDescriptorTable.USE_UTC));

        return new PackageDescriptor(id, name, state, version, installDate, packageId, dsStatus, useUTC);
    }

    private SQLiteDatabase getDb() {
        return databaseHelper.getDatabase();
    }

    // The id is put only when set, so inserts let SQLite assign it while updates write back the
    // same id.
    private static ContentValues toContentValues(PackageDescriptor descriptor) {
        final ContentValues values = new ContentValues();

        if (descriptor.getId() != null) {
            values.put(PackageDescriptorTable.ID_COLUMN, descriptor.getId());
        }
        values.put(PackageDescriptorTable.NAME_COLUMN, descriptor.getName());
        values.put(PackageDescriptorTable.STATE_COLUMN, descriptor.getState().getCommand());
        values.put(PackageDescriptorTable.VERSION_COLUMN, descriptor.getVersion());
        values.put(PackageDescriptorTable.INSTALL_DATE_COLUMN, descriptor.getInstallDate());
        values.put(PackageDescriptorTable.PACKAGE_ID_COLUMN, descriptor.getPackageId());
        values.put(PackageDescriptorTable.DS_STATUS, descriptor.getDsStatus());
        values.put(PackageDescriptorTable.USE_UTC, descriptor.getUseUTC());

        return values;
    }

    public boolean hasPackagesPendingInstall() {
        return getPackageCountByState(PackageState.PendingInstall) > 0;
    }

    public boolean hasPackagesPendingUninstall() {
        return getPackageCountByState(PackageState.PendingUninstall) > 0;
    }

    // Counts rows in the given state; a cursor with no first row counts as 0. The cursor closes
    // even if reading throws.
    private int getPackageCountByState(PackageState state) {
        Cursor cursor = getDb().rawQuery("select count(" + PackageDescriptorTable.ID_COLUMN + ") from " +
                PackageDescriptorTable.TABLE_NAME +
                " where " + PackageDescriptorTable.STATE_COLUMN + " = ?", new String[]{state.getCommand()});

        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    // A null projection returns all columns, which fromCursor needs. Collects rows in the
    // InstalledReportPending, UninstalledReportPending and Downloaded states.
    public List<PackageDescriptor> getAllPending() {
        Cursor cursor = getDb().query(
                PackageDescriptorTable.TABLE_NAME,
                null,
                PackageDescriptorTable.STATE_COLUMN + " in (?,?,?)",
                new String[]{PackageState.InstalledReportPending.getCommand(),
                PackageState.UninstalledReportPending.getCommand(),
                PackageState.Downloaded.getCommand()},
                null,
                null,
                null);
        try {
            return fromCursorAsList(cursor);
        } finally {
            cursor.close();
        }
    }

    // Turns every InstalledReportPending row into Installed in one statement; zero changed rows is
    // not treated as an error.
    public void updateInstallationReport() {
        ContentValues cv = new ContentValues();
        cv.put(PackageDescriptorTable.STATE_COLUMN, PackageState.Installed.getCommand());
        getDb().update(PackageDescriptorTable.TABLE_NAME,
                cv,
                PackageDescriptorTable.STATE_COLUMN + " = ?",
                new String[]{PackageState.InstalledReportPending.getCommand()});
    }

    // Deletes every UninstalledReportPending row at once; finding none is fine.
    public void deleteUninstallationReport() {
        getDb().delete(
                PackageDescriptorTable.TABLE_NAME,
                PackageDescriptorTable.STATE_COLUMN + " = ?",
                new String[]{PackageState.UninstalledReportPending.getCommand()});
    }

    // Messages for other destinations are ignored.
    @Override
    public void receive(Message message) throws MessageListenerException {
        if (message.isSameDestination("net.quaritor.mobicontrol.agentWipe")) {
            // Installed rows stay for the package manager, whose uninstalls on agentWipe delete them.
            getDb().delete(PackageDescriptorTable.TABLE_NAME, PackageDescriptorTable.STATE_COLUMN + " <> ?",
                    new String[]{PackageState.Installed.getCommand()});
        }
    }

}
