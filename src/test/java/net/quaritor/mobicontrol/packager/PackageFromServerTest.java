package net.quaritor.mobicontrol.packager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.google.inject.Injector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.quaritor.comm.CommFileBlockMsg;
import net.quaritor.comm.Constants;
import net.quaritor.comm.communication.CommunicationManager;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineApi;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.packager.pcg.PackageState;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.KeyValueString;
import net.quaritor.stub.server.DeploymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A package the server stand-in announces and sends is installed and reported back.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageFromServerTest {
    private static final long WAIT = 10000;

    private Application app;
    private Injector injector;
    private DeploymentServerStub server;
    private final List<Message> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the snapshot reads the device id
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        injector = BaseApplication.getInjector();
        // the package's install script announces a transfer of 4 blocks
        injector.getInstance(MessageBus.class).registerListener("net.quaritor.mobicontrol.installer.progress_bar_start",
                new MessageListener() {
                    @Override
                    public void receive(final Message message) {
                        progress.add(message);
                    }
                });
        server = new DeploymentServerStub(injector.getInstance(Logger.class));
        server.start(0);
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        settings.setValue(StorageKey.forSectionAndKey("Comm", "TLS"), StorageValue.fromBoolean(false));
        settings.setValue(Constants.FULL_SITE_NAME, StorageValue.fromString("Site A"));
        settings.setValue(Constants.FULL_DEVICE_CLASS, StorageValue.fromString("Phones"));
        settings.setValue(Constants.FULL_DEPLOYSVR1, StorageValue.fromString(server.getAddress()));
    }

    @After
    public void tearDown() throws Exception {
        injector.getInstance(CommunicationManager.class).disconnect();
        final StateMachineApi stateMachine = injector.getInstance(StateMachineApi.class);
        final long end = System.currentTimeMillis() + WAIT;
        while (stateMachine.getCurrentState() != StateId.DISCONNECTED && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        server.stop();
    }

    private static byte[] pcg(final File target) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ZipOutputStream zip = new ZipOutputStream(bytes);
        add(zip, "pcg.ini", "Version=1.0\nChunk=File,1,files/settings.conf," + target.getPath() + "\nChunk=Install,0,install.txt\n");
        add(zip, "files/settings.conf", "mode=kiosk");
        add(zip, "install.txt", "__upgradeinfo 4\r\n");
        zip.close();
        return bytes.toByteArray();
    }

    private static void add(final ZipOutputStream zip, final String entry, final String text) throws Exception {
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    @Test
    public void announcedPackageSentInBlocksIsInstalledAndReported() throws Exception {
        final File target = new File(app.getFilesDir(), "settings.conf");
        final KeyValueString entry = new KeyValueString();
        entry.addString("Pck1", "config.pcg");
        entry.addString("Cmd", PackageState.PendingInstall.getCommand());
        entry.addString("PkgId", "5");
        entry.addString("Time", "0");
        server.queuePackageList(entry);
        server.queueFile(new File(app.getFilesDir(), "download/config.pcg").getPath(), pcg(target),
                CommFileBlockMsg.SYNC_FLAGS_PACKAGE);

        injector.getInstance(CommunicationManager.class).connect();

        Intent started = null;
        final long end = System.currentTimeMillis() + WAIT;
        while ((started = shadowOf(app).getNextStartedService()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull("the installer service was not started", started);
        Robolectric.buildService(PackageInstallerService.class, started).create().get().onHandleIntent(started);

        assertEquals("mode=kiosk", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
        assertEquals(4, progress.get(0).getExtraData().getInt("totalBlocks"));
        final KeyValueString status = server.awaitInstallStatus(WAIT);
        assertNotNull("no install status reached the server", status);
        assertEquals("config.pcg", status.getString("Name"));
        assertEquals("5", status.getString("PkgId"));
        assertEquals(InstallationStatus.OK.getProtocolErrorCode(), status.getInt("Status", -1));
        assertEquals(PackageState.Installed.getCommand(), status.getString("Cmd"));
    }
}
