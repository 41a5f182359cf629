/*
 * Runs the package installer end to end under Robolectric. Each test writes a zip package into the
 * agent's package folder and announces it through processPackage. It then calls install and runs,
 * by hand, the installer service that the manager started. Results are read back from the
 * descriptor storage and from files on disk, and progress-bar start messages are captured to check
 * the block count. Order matters: a package must be announced before install is called, and each
 * runStartedService call uses up the next recorded service start.
 */
package net.quaritor.mobicontrol.packager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.inject.Injector;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptorStorage;
import net.quaritor.mobicontrol.packager.pcg.PackageState;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.KeyValueString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageInstallTest {
    private Application app;
    private Injector injector;
    private SotiPackageManager packageManager;
    private File target;
    /**
     * Filled by the listener registered in setUp, in arrival order, so progress.get(0) is the
     * first progress-bar start message of the test.
     */
    private final List<Message> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        injector = BaseApplication.getInjector();
        packageManager = injector.getInstance(SotiPackageManager.class);
        // The File chunk of the test package copies to this path, because its absolute path is
        // written into pcg.ini; the uninstall test expects it to be gone afterwards.
        target = new File(app.getFilesDir(), "settings.conf");
        // Registered before any install runs, so the install's first progress-bar start message is
        // recorded.
        injector.getInstance(MessageBus.class).registerListener("net.quaritor.mobicontrol.installer.progress_bar_start",
                new MessageListener() {
                    @Override
                    public void receive(final Message message) {
                        progress.add(message);
                    }
                });
    }

    /**
     * install is given only a package name, so packages must sit in the folder the Environment
     * reports for package data. mkdirs creates it on first use and leaves an existing folder
     * alone. The caller must close the returned stream.
     */
    private ZipOutputStream openPackage(final String name) throws Exception {
        final File folder = new File(injector.getInstance(Environment.class).getAppDataPkgFolder());
        folder.mkdirs();
        return new ZipOutputStream(new FileOutputStream(new File(folder, name)));
    }

    private void writePackage(final String name) throws Exception {
        final ZipOutputStream zip = openPackage(name);
        // pcg.ini carries the version that the first test expects on the descriptor ("2.1"), a
        // File chunk mapping zip entry files/settings.conf to target, and an Install chunk naming
        // install.txt.
        add(zip, "pcg.ini", "Version=2.1\nChunk=File,1,files/settings.conf," + target.getPath() + "\nChunk=Install,0,install.txt\n");
        add(zip, "files/settings.conf", "mode=kiosk");
        // The script holds one __upgradeinfo command with argument 4, matching the 4 totalBlocks
        // the first test expects in the progress start message.
        add(zip, "install.txt", "__upgradeinfo 4\r\n");
        zip.close();
    }

    /**
     * Writes the text as one UTF-8 entry with the default modification time, unlike the timed
     * entries of the replace-if-older test.
     */
    private static void add(final ZipOutputStream zip, final String entry, final String text) throws Exception {
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    /**
     * Builds the key-value entry processPackage reads: Pck1 is the package name, Cmd is the
     * state's command string and PkgId is fixed at 3. Passing PendingUninstall for an installed
     * package is how the uninstall test triggers removal.
     */
    private void announce(final String name, final PackageState command) throws Exception {
        final KeyValueString entry = new KeyValueString();
        entry.addString("Pck1", name);
        entry.addString("Cmd", command.getCommand());
        entry.addString("PkgId", "3");
        packageManager.processPackage(entry, 1);
    }

    /**
     * Robolectric only records started services without running them. This takes the next recorded
     * start intent, creates PackageInstallerService and calls onHandleIntent on the test thread,
     * so the work is done before the assertions run.
     */
    private void runStartedService() {
        final Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PackageInstallerService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void downloadedPackageCopiesItsFilesRunsItsScriptAndIsInstalled() throws Exception {
        writePackage("config.pcg");
        announce("config.pcg", PackageState.PendingInstall);

        packageManager.install("config.pcg", false);
        runStartedService();

        // The packed entry's text must now be the whole content of the destination file.
        assertEquals("mode=kiosk", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
        assertEquals(4, progress.get(0).getExtraData().getInt("totalBlocks"));
        final PackageDescriptor descriptor = injector.getInstance(PackageDescriptorStorage.class).findByName("config.pcg");
        assertEquals(PackageState.Installed, descriptor.getState());
        assertEquals("2.1", descriptor.getVersion());
    }

    @Test
    public void replaceIfOlderFileReplacesOnlyAnOlderDestination() throws Exception {
        final File newer = new File(app.getFilesDir(), "newer.conf");
        final File older = new File(app.getFilesDir(), "older.conf");
        // One hour (3,600,000 ms) before now; this becomes the modification time of both packed
        // entries.
        final long packed = System.currentTimeMillis() - 3600000L;
        for (File local : new File[] {newer, older}) {
            Files.write(local.toPath(), "local".getBytes("UTF-8"));
        }
        // The "newer" file is a minute later than the packed entries and the "older" file a minute
        // earlier, so only the older one should be overwritten. A minute is well beyond the
        // two-second resolution of zip entry times.
        newer.setLastModified(packed + 60000L);
        older.setLastModified(packed - 60000L);
        final ZipOutputStream zip = openPackage("older.pcg");
        // Both File chunks carry 32, the value this test relies on for copying only over a
        // destination older than the packed entry.
        add(zip, "pcg.ini", "Version=1.0\nChunk=File,32,a.conf," + newer.getPath() + "\nChunk=File,32,b.conf," + older.getPath() + "\n");
        for (String entry : new String[] {"a.conf", "b.conf"}) {
            final ZipEntry packedEntry = new ZipEntry(entry);
            // The entry time set here is what the install compares with the destination file's
            // lastModified.
            packedEntry.setTime(packed);
            zip.putNextEntry(packedEntry);
            zip.write("packed".getBytes("UTF-8"));
            zip.closeEntry();
        }
        zip.close();
        announce("older.pcg", PackageState.PendingInstall);

        packageManager.install("older.pcg", false);
        runStartedService();

        // Left alone because the local file is newer than the packed entry.
        assertEquals("local", new String(Files.readAllBytes(newer.toPath()), "UTF-8"));
        assertEquals("packed", new String(Files.readAllBytes(older.toPath()), "UTF-8"));
    }

    @Test
    public void pendingUninstallRemovesTheFilesAndTheRecord() throws Exception {
        writePackage("config.pcg");
        announce("config.pcg", PackageState.PendingInstall);
        packageManager.install("config.pcg", false);
        runStartedService();

        // Announcing PendingUninstall for the installed package makes processPackage start the
        // installer service again, and the second runStartedService runs that removal.
        announce("config.pcg", PackageState.PendingUninstall);
        runStartedService();

        assertFalse(target.exists());
        // findByName gives null once the descriptor record is gone.
        assertNull(injector.getInstance(PackageDescriptorStorage.class).findByName("config.pcg"));
    }
}
