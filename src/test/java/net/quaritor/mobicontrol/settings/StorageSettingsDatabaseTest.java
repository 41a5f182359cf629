/*
 * Checks the SQLite-backed SettingsStorage through a Guice injector built only from the storage,
 * settings, logging and Android modules. openInjector opens the DatabaseHelper, and tearDown
 * closes the helper of whichever injector is current. The tests cover values that survive a close
 * and reopen, whole-section replace, list and delete, rejection of null values, and a schema with
 * every queried table at version 6.
 */
package net.quaritor.mobicontrol.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.List;

import net.quaritor.mobicontrol.core.AndroidModule;
import net.quaritor.mobicontrol.logging.LoggingModule;
import net.quaritor.mobicontrol.storage.DatabaseHelper;
import net.quaritor.mobicontrol.storage.StorageModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application is used, so the test builds its own injector instead of using
 * BaseApplication's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageSettingsDatabaseTest {

    private static final StorageKey SITE = StorageKey.fromString("Info.SiteName");

    private Injector injector;

    /**
     * Each call builds a fresh injector and opens its database; it is called again during a test
     * to reopen the same database file.
     */
    private Injector openInjector() {
        final Injector result = Guice.createInjector(new AndroidModule(RuntimeEnvironment.getApplication()),
                new LoggingModule("storage-test.log", "storage-test"), new StorageModule(), new SettingsModule());
        result.getInstance(DatabaseHelper.class).open();
        return result;
    }

    @Before
    public void setUp() {
        injector = openInjector();
    }

    @After
    public void tearDown() {
        injector.getInstance(DatabaseHelper.class).close();
    }

    @Test
    public void settingsSurviveReopeningTheDatabase() {
        final SettingsStorage storage = injector.getInstance(SettingsStorage.class);
        assertTrue(storage.setValue(SITE, StorageValue.fromString("Head Office")));
        // at(2) appends the index to the key name, so the value is read back later as
        // Schedules.Schd2.
        storage.setValue(StorageKey.forSectionAndKey("Schedules", "Schd").at(2), StorageValue.fromInt(7));
        // The database is closed before reopening, so the reopened injector must read the values
        // from disk.
        injector.getInstance(DatabaseHelper.class).close();

        // The field is reassigned, so tearDown closes the reopened helper.
        injector = openInjector();
        final SettingsStorage reopened = injector.getInstance(SettingsStorage.class);
        assertEquals("Head Office", reopened.getValue(SITE).getString());
        assertEquals(7, reopened.getValue(StorageKey.fromString("Schedules.Schd2")).getInteger());
        // A key that was never stored yields an empty value, not null.
        assertTrue(reopened.getValue(StorageKey.fromString("Info.Missing")).isEmpty());
    }

    @Test
    public void sectionsAreReplacedDeletedAndListed() {
        final SettingsStorage storage = injector.getInstance(SettingsStorage.class);
        storage.setValue(StorageKey.fromString("Blocked.old"), StorageValue.fromString("x"));
        final SettingsStorageSection section = new SettingsStorageSection("Blocked");
        section.put("count", StorageValue.fromInt(1));
        section.put("package_0", StorageValue.fromString("com.example"));
        // setSection replaces the whole section, so Blocked.old is dropped and only count and
        // package_0 remain for the equality check.
        storage.setSection(section);
        storage.setValue(SITE, StorageValue.fromString("s"));

        assertEquals(section, storage.getSection("Blocked"));
        final List<SettingsStorageSection> all = storage.getAllSections();
        // Two sections are listed, Blocked and Info, with Blocked expected first.
        assertEquals(2, all.size());
        assertEquals("Blocked", all.get(0).getName());

        storage.deleteSection("Blocked");
        storage.deleteKey(SITE);
        // Deleting the only Info key leaves that section out of the list as well, so none remain.
        assertEquals(0, storage.getAllSections().size());
    }

    @Test
    public void nullValueIsDroppedByTheDecorator() {
        final SettingsStorage storage = injector.getInstance(SettingsStorage.class);
        storage.setValue(SITE, StorageValue.fromString("kept"));
        // A null value is refused with false and the stored value is left as it was.
        assertFalse(storage.setValue(SITE, null));
        assertEquals("kept", storage.getValue(SITE).getString());
    }

    @Test
    public void scriptsCreateEveryTableTheCodeQueries() {
        final SQLiteDatabase db = injector.getInstance(DatabaseHelper.class).getDatabase();
        final String[] queries = {
            "SELECT section, key, value FROM settings",
            "SELECT _id, name, state, version, installDate, packageId, ds_status, use_utc FROM packages",
            "SELECT _id, text, date, read FROM messages",
            "SELECT alias, issuer, serial, subject, content, pass, origin, not_before, not_after FROM certificate_inventory",
            "SELECT file_id, version, system_path FROM content_library"};
        // rawQuery fails if a table or column is missing, so preparing each query and closing its
        // cursor checks the schema without reading any rows.
        for (final String query : queries) {
            final Cursor cursor = db.rawQuery(query, null);
            cursor.close();
        }
        // After the creation scripts have run, the schema version must be 6.
        assertEquals(6, db.getVersion());
    }
}
