/*
 * Runs package deployment end to end against a local DeploymentServerStub. setUp starts the stub
 * and points the agent's deployment server setting at its address with TLS off. installFromServer
 * queues a package announcement and the package file, connects, runs the installer service by hand
 * and waits for the status the agent reports back. pcg() builds that package in memory as a zip
 * with a pcg.ini manifest, an APK, a file copied to target and an install script. The later tests
 * install first and then check uninstall and agent wipe. tearDown disconnects and waits up to WAIT
 * for DISCONNECTED before stopping the stub.
 */
package net.quaritor.mobicontrol.packager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;

import com.google.inject.Injector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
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
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.packager.pcg.PackageState;
import net.quaritor.mobicontrol.script.command.AgentWipeCommand;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentActivity;
import net.quaritor.mobicontrol.util.IOUtils;
import net.quaritor.mobicontrol.util.KeyValueString;
import net.quaritor.stub.server.DeploymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A package the server stand-in announces and sends is installed and reported back; announced for
 * uninstall, or on an agent wipe, its app and files are removed.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageFromServerTest {
    /**
     * Upper bound in milliseconds for every poll here: started services, reported status,
     * disconnect and wipe completion.
     */
    private static final long WAIT = 10000;
    /**
     * Package whose uninstall the tests look for through the PackageInstaller shadow.
     */
    private static final String APP = "org.example.sample";

    private Application app;
    /**
     * Destination the package's File chunk names. The tests check its content after install and
     * that it is gone after uninstall or wipe.
     */
    private File target;
    private Injector injector;
    private DeploymentServerStub server;
    /**
     * Collects progress-bar start messages; the install test reads totalBlocks from the first one.
     */
    private final List<Message> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        target = new File(app.getFilesDir(), "settings.conf");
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
        // Started before the settings below, because FULL_DEPLOYSVR1 is set to the address it
        // reports.
        server.start(0);
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        settings.setValue(StorageKey.forSectionAndKey("Comm", "TLS"), StorageValue.fromBoolean(false));
        settings.setValue(Constants.FULL_SITE_NAME, StorageValue.fromString("Site A"));
        settings.setValue(Constants.FULL_DEVICE_CLASS, StorageValue.fromString("Phones"));
        settings.setValue(Constants.FULL_DEPLOYSVR1, StorageValue.fromString(server.getAddress()));
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects first and waits for the state machine to reach DISCONNECTED, bounded by
        // WAIT, so the stub is stopped only after the agent has let go of it.
        injector.getInstance(CommunicationManager.class).disconnect();
        final StateMachineApi stateMachine = injector.getInstance(StateMachineApi.class);
        final long end = System.currentTimeMillis() + WAIT;
        while (stateMachine.getCurrentState() != StateId.DISCONNECTED && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        server.stop();
    }

    /**
     * The manifest lists three chunks: the APK entry, files/settings.conf with target's absolute
     * path appended, and install.txt. The "4" in the install script is what the install test later
     * reads as totalBlocks.
     */
    private byte[] pcg() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ZipOutputStream zip = new ZipOutputStream(bytes);
        add(zip, "pcg.ini", ("Version=1.0\nChunk=Apk,0,sample.apk\nChunk=File,1,files/settings.conf," + target.getPath()
                + "\nChunk=Install,0,install.txt\n").getBytes("UTF-8"));
        // The APK is streamed from a test resource. try-with-resources closes only the resource
        // stream, leaving the zip open for the next entries.
        zip.putNextEntry(new ZipEntry("sample.apk"));
        try (InputStream apk = getClass().getResourceAsStream("/appcontrol/sample.apk")) {
            IOUtils.copyStream(apk, zip);
        }
        add(zip, "files/settings.conf", "mode=kiosk".getBytes("UTF-8"));
        add(zip, "install.txt", "__upgradeinfo 4\r\n".getBytes("UTF-8"));
        // Closing the zip writes its central directory; without this the returned bytes would not
        // be a complete zip.
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Writes one complete entry and closes it before the next one is started.
     */
    private static void add(final ZipOutputStream zip, final String entry, final byte[] content) throws Exception {
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(content);
        zip.closeEntry();
    }

    /**
     * Builds one package-list entry: package name config.pcg, the state's command, PkgId "5" and
     * Time "0". The install test checks that Name and PkgId come back unchanged in the status.
     */
    private static KeyValueString announcement(final PackageState command) {
        final KeyValueString entry = new KeyValueString();
        entry.addString("Pck1", "config.pcg");
        entry.addString("Cmd", command.getCommand());
        entry.addString("PkgId", "5");
        entry.addString("Time", "0");
        return entry;
    }

    /**
     * Polls started services until one matches the class. Non-matching intents are consumed and
     * the loop moves on without sleeping, while an empty queue waits 20 ms. Unlike the activity
     * helpers, a timeout throws AssertionError instead of returning null.
     */
    private Intent awaitStartedService(final Class<?> service) throws InterruptedException {
        final long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            final Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(service.getName())) {
                return started;
            }
            Thread.sleep(started == null ? 20 : 0);
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    private void runInstallerService() throws InterruptedException {
        final Intent started = awaitStartedService(PackageInstallerService.class);
        // The started intent is not run on its own, so the service is built with it, created, and
        // onHandleIntent is called directly on the test thread.
        Robolectric.buildService(PackageInstallerService.class, started).create().get().onHandleIntent(started);
    }

    private KeyValueString installFromServer() throws Exception {
        // Both the announcement and the file are queued before connect, so they are waiting when
        // the agent's session begins.
        server.queuePackageList(announcement(PackageState.PendingInstall));
        // The file is queued under the agent's download path with the package sync flags.
        server.queueFile(new File(app.getFilesDir(), "download/config.pcg").getPath(), pcg(), CommFileBlockMsg.SYNC_FLAGS_PACKAGE);
        injector.getInstance(CommunicationManager.class).connect();
        runInstallerService();
        // Returns null if no status arrives within WAIT, which the assertion turns into a failure
        // message.
        final KeyValueString status = server.awaitInstallStatus(WAIT);
        assertNotNull("no install status reached the server", status);
        return status;
    }

    private IntentSender uninstallOfApp() {
        return shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver(APP);
    }

    @Test
    public void announcedPackageSentInBlocksIsInstalledAndReported() throws Exception {
        final KeyValueString status = installFromServer();

        assertEquals("mode=kiosk", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
        assertEquals(4, progress.get(0).getExtraData().getInt("totalBlocks"));
        assertEquals("config.pcg", status.getString("Name"));
        assertEquals("5", status.getString("PkgId"));
        // Status is compared as the protocol error code of OK, and -1 is only the fallback when
        // the key is absent.
        assertEquals(InstallationStatus.OK.getProtocolErrorCode(), status.getInt("Status", -1));
        assertEquals(PackageState.Installed.getCommand(), status.getString("Cmd"));
    }

    @Test
    public void announcedUninstallRemovesTheAppAndFilesAndIsReported() throws Exception {
        installFromServer();

        // Queued while the install session is still connected, after which the installer service
        // has to be run again by hand.
        server.queuePackageList(announcement(PackageState.PendingUninstall));
        runInstallerService();

        // A status receiver recorded for APP means an uninstall of it was requested through
        // PackageInstaller.
        assertNotNull("the app was not uninstalled", uninstallOfApp());
        assertFalse(target.exists());
        final KeyValueString status = server.awaitInstallStatus(WAIT);
        assertNotNull("no uninstall status reached the server", status);
        assertEquals(InstallationStatus.OK.getProtocolErrorCode(), status.getInt("Status", -1));
        // The uninstall report carries the PendingUninstall command, whereas the install report
        // carried Installed.
        assertEquals(PackageState.PendingUninstall.getCommand(), status.getString("Cmd"));
    }

    @Test
    public void agentWipeFromTheServerUninstallsInstalledPackages() throws Exception {
        installFromServer();

        server.queueScript(AgentWipeCommand.NAME);
        // other service commands (the configuration's LOAD_CONFIG) may have been started before it
        Intent command;
        // Each awaitStartedService call can throw after WAIT, so the loop cannot spin forever if
        // the unenroll command never starts.
        do {
            command = awaitStartedService(MobiControlService.class);
        } while (!ServiceCommand.SEND_DEVICE_INFO_AND_UNENROLL.name().equals(command.getStringExtra("params")));
        // Runs the captured unenroll command with flags 0 and start id 1.
        Robolectric.buildService(MobiControlService.class, command).create().startCommand(0, 1);

        final long end = System.currentTimeMillis() + WAIT;
        // the wipe runs on the service's worker: the app is uninstalled, then the package's files removed
        while ((uninstallOfApp() == null || target.exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull("the agent wipe did not uninstall the app", uninstallOfApp());
        assertFalse(target.exists());
        // the enrollment screen tells the user the administrator unenrolled the device, once
        final EnrollmentActivity screen = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        assertEquals(screen.getString(R.string.unenrolled_by_admin),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the dialog is shown the flag reads false, which is what keeps the message from
        // appearing twice.
        assertFalse(injector.getInstance(SettingsStorage.class).getValue(AgentWipeCommand.UNENROLLED_BY_ADMIN).getBoolean(false));
    }
}
