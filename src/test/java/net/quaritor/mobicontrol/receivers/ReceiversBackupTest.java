/*
 * Checks backup and restore of the agent's database through the BackupManager service and at
 * service start. The first test binds the service's AIDL interface and reads the backup stream
 * chunk by chunk. It compares the result byte for byte with the database file, then changes a
 * setting and writes the backup back through the restore stream. The second places a copy of the
 * database on external storage as mc_backup.db and creates and destroys MobiControlService. In
 * both tests the DeviceName setting shows which database is live afterwards.
 */
package net.quaritor.mobicontrol.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Environment;

import com.google.inject.Injector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.backup.BackupInputStream;
import net.quaritor.mobicontrol.backup.BackupManager;
import net.quaritor.mobicontrol.backup.BackupService;
import net.quaritor.mobicontrol.backup.RestoreOutputStream;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.storage.DatabaseHelper;
import net.quaritor.mobicontrol.util.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The backup service hands out the agent's database and a restore writes it back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversBackupTest {

    /**
     * Marker setting: its value after a restore shows whether the database was replaced.
     */
    private static final StorageKey KEY = StorageKey.forSectionAndKey("Device", "DeviceName");

    @Test
    public void backupHandsOutTheDatabaseAndRestoreWritesItBack() throws Exception {
        Injector injector = BaseApplication.getInjector();
        SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        // Set before the backup is taken, so the backup holds "before".
        settings.setValue(KEY, StorageValue.fromString("before"));

        Intent intent = new Intent("net.quaritor.mobicontrol.BACKUP_SERVICE").addCategory("net.quaritor.mobicontrol");
        // onBind returns the service's binder, and Stub.asInterface wraps it as the BackupService
        // interface.
        BackupService service = BackupService.Stub.asInterface(
                Robolectric.buildService(BackupManager.class, intent).create().get().onBind(intent));
        assertNotNull(service);

        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        BackupInputStream in = service.getBackupInputStream();
        long length = in.getLength();
        // Appends chunks until the buffer holds at least the number of bytes getLength reported.
        while (backup.size() < length) {
            backup.write(in.readChunk());
        }
        in.close();
        // ISO-8859-1 maps each byte 0 to 255 to one character and back, so reading as a String and
        // re-encoding gives back the file's exact bytes.
        byte[] database = IOUtils.readToString(new FileInputStream(
                new File(injector.getInstance(DatabaseHelper.class).getDatabasePath())), "ISO-8859-1").getBytes("ISO-8859-1");
        assertArrayEquals(database, backup.toByteArray());

        // Changed after the backup so the restore has something to undo.
        settings.setValue(KEY, StorageValue.fromString("after"));
        RestoreOutputStream out = service.getRestoreOutputStream();
        out.writeChunk(backup.toByteArray());
        // After commit the setting reads "before" again, showing the restored bytes replaced the
        // database.
        out.commit();

        assertEquals("before", settings.getValue(KEY).getString(null));
    }

    @Test
    public void backupOnExternalStorageIsRestoredWhenTheUnconfiguredServiceStarts() throws Exception {
        Injector injector = BaseApplication.getInjector();
        SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        settings.setValue(KEY, StorageValue.fromString("from backup"));
        File backup = new File(Environment.getExternalStorageDirectory(), "mc_backup.db");
        // Creates the external storage directory if the test environment lacks it.
        backup.getParentFile().mkdirs();
        // The copy is made while the setting reads "from backup". Files.copy throws if
        // mc_backup.db already exists.
        java.nio.file.Files.copy(new File(injector.getInstance(DatabaseHelper.class).getDatabasePath()).toPath(), backup.toPath());
        settings.setValue(KEY, StorageValue.fromString("current"));

        // Creating the service is what the test relies on to pick up the backup; the setting is
        // checked once the service is destroyed.
        Robolectric.buildService(MobiControlService.class).create().destroy();

        assertEquals("from backup", settings.getValue(KEY).getString(null));
    }
}
