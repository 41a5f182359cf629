/*
 * Drives the device's communication stack under Robolectric against a DeploymentServerStub
 * listening on a loopback port, and checks each feature from end to end. The features covered are
 * connecting, device info and configuration, enrollment errors, result codes, event log entries,
 * block file download and upload, content sync, backup server fallback, scripts, service commands,
 * statistics, fetching the TLS root certificate, and connection schedules. setUp starts the stub
 * and registers one recorder on the message bus. Tests wait on recorded messages through await,
 * which also feeds pending service starts to a service controller when one is set. tearDown
 * disconnects and waits for DISCONNECTED before stopping the stub.
 */
package net.quaritor.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.google.inject.Injector;

import java.io.File;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.quaritor.comm.communication.CommunicationManager;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineApi;
import net.quaritor.comm.connectionschedule.ConnectSchedule;
import net.quaritor.comm.connectionschedule.ConnectionScheduleManager;
import net.quaritor.comm.deploymentserver.LogLevel;
import net.quaritor.comm.handlers.ContentSyncHandler;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.contentmanagement.ContentLibraryStorage;
import net.quaritor.mobicontrol.datacollection.CollectedDataStorage;
import net.quaritor.mobicontrol.datacollection.items.CollectedItem;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.schedule.Scheduler;
import net.quaritor.mobicontrol.script.CommandExecutor;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptParser;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.storage.DatabaseHelper;
import net.quaritor.mobicontrol.ui.Main;
import net.quaritor.mobicontrol.ui.SplashActivity;
import net.quaritor.mobicontrol.util.KeyValueString;
import net.quaritor.ssl.LocalKeyStore;
import net.quaritor.stub.server.DeploymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's connection to the deployment/enrollment server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CommConnectionTest {
    /**
     * The upper bound, in milliseconds, for every polling loop here. On timeout, await throws an
     * AssertionError and awaitState fails its assertEquals.
     */
    private static final long WAIT = 10000;
    /**
     * These strings are compared with each message's destination through isSameDestination, so
     * they must match what the application posts.
     */
    private static final String STATE_CHANGED = "net.quaritor.mobicontrol.CONNECTION_STATE_CHANGED";
    private static final String DEVICE_READY = "net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY";
    private static final String ERROR_RECEIVED = "net.quaritor.mobicontrol.ERROR_MESSAGE_RECEIVED";
    private static final String CONTENT_SYNC = "net.quaritor.mobicontrol.CONTENT_SYNC";
    private static final String SERVICE_COMMAND = "net.quaritor.mobicontrol.service.Control";

    private Injector injector;
    private SettingsStorage settings;
    private MessageBus messageBus;
    private DeploymentServerStub server;
    /**
     * When a test runs the service, await hands it each service start in turn, as Android does.
     */
    private ServiceController<MobiControlService> service;
    /**
     * Every read and write of received holds its monitor, since the recorder and await may run on
     * different threads.
     */
    private final List<Message> received = new ArrayList<>();
    private final MessageListener recorder = new MessageListener() {
        @Override
        public void receive(Message message) {
            synchronized (received) {
                received.add(message);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // the snapshot reads the device id
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        injector = BaseApplication.getInjector();
        settings = injector.getInstance(SettingsStorage.class);
        messageBus = injector.getInstance(MessageBus.class);
        // Only these three destinations are recorded by default. Tests that wait on CONTENT_SYNC,
        // SERVICE_COMMAND or the progress bar register the recorder for those themselves.
        for (String destination : new String[]{STATE_CHANGED, DEVICE_READY, ERROR_RECEIVED}) {
            messageBus.registerListener(destination, recorder);
        }
        server = new DeploymentServerStub(injector.getInstance(Logger.class));
        // Port 0 lets the system choose a free port. getAddress then gives the address written
        // into the server settings.
        server.start(0);
        // Every test starts on a plain link. Only the TLS test switches this on, after restarting
        // the stub with a TLS context.
        settings.setValue(StorageKey.forSectionAndKey("Comm", "TLS"), StorageValue.fromBoolean(false));
        settings.setValue(Constants.FULL_SITE_NAME, StorageValue.fromString("Site A"));
        settings.setValue(Constants.FULL_DEVICE_CLASS, StorageValue.fromString("Phones"));
    }

    @After
    public void tearDown() throws Exception {
        // This is null in tests that never build a service through the field.
        if (service != null) {
            service.destroy();
        }
        injector.getInstance(CommunicationManager.class).disconnect();
        // Waiting for DISCONNECTED before stopping the stub lets the link close from the device
        // side, so the next test starts disconnected.
        awaitState(StateId.DISCONNECTED);
        server.stop();
    }

    /**
     * Takes the first received message that matches, whenever it came (a bus listener registered
     * before the test's may cause messages to arrive out of order).
     */
    private Message await(String destination, String action) throws InterruptedException {
        final long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            // Drains every service start Robolectric has recorded and runs each through the
            // controller with start id 1. When service is null the starts stay queued, which lets
            // a test inspect them itself.
            for (Intent started; service != null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                service.withIntent(started).startCommand(0, 1);
            }
            synchronized (received) {
                for (Message message : received) {
                    // A null action matches any action. The matched message is removed, so two
                    // awaits for ERROR_RECEIVED take two separate codes in turn.
                    if (message.isSameDestination(destination) && (action == null || message.isSameAction(action))) {
                        received.remove(message);
                        return message;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + destination + " " + action);
    }

    private void awaitState(StateId state) throws InterruptedException {
        final StateMachineApi stateMachine = injector.getInstance(StateMachineApi.class);
        final long end = System.currentTimeMillis() + WAIT;
        // Reads the state machine directly rather than bus messages, so this also works in
        // tearDown, where no state message is awaited.
        while (stateMachine.getCurrentState() != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, stateMachine.getCurrentState());
    }

    private void connectToDeploymentServer() throws InterruptedException {
        // Points the primary deploy server setting at the stub, then connects and waits for the
        // CONNECTED state message.
        settings.setValue(Constants.FULL_DEPLOYSVR1, StorageValue.fromString(server.getAddress()));
        injector.getInstance(CommunicationManager.class).connect();
        await(STATE_CHANGED, StateId.CONNECTED.name());
    }

    @Test
    public void deviceInfoIsSentAndTheDeviceConfigurationStored() throws Exception {
        // Set before connecting so the configuration the stub sends carries it. The last
        // assertions check that the device stored the name and kept the deploy server address.
        server.setConfiguration("Device.DeviceName", "Named by server");

        connectToDeploymentServer();

        final KeyValueString deviceInfo = server.awaitDeviceInfo(WAIT);
        assertNotNull(deviceInfo);
        // "Phones" is the device class written in setUp.
        assertEquals("Phones", deviceInfo.getString("Class"));
        await(DEVICE_READY, null);
        assertEquals("Named by server", settings.getValue(Constants.FULL_DEVICE_NAME).getString(null));
        assertEquals(server.getAddress(), settings.getValue(Constants.FULL_DEPLOYSVR1).getString(null));
    }

    @Test
    public void unknownEnrollmentIdReachesTheBusAsError() throws Exception {
        // Only the enrollment server and an ID the stub doesn't know are set, so connect takes the
        // enrollment path and the state goes through ENROLLING.
        settings.setValue(StorageKey.forSectionAndKey("Enrolment", "ServerName"), StorageValue.fromString(server.getAddress()));
        settings.setValue(Constants.FULL_ENROLMENT_ID, StorageValue.fromString("NO-SUCH-ID"));

        injector.getInstance(CommunicationManager.class).connect();

        await(STATE_CHANGED, StateId.ENROLLING.name());
        final Message error = await(ERROR_RECEIVED, null);
        // The error message's extras carry the server code, which fromBundle reads back.
        assertEquals(ServerCode.SYNC_ENROLLMENT_ID_NOT_FOUND, ServerCode.fromBundle(error.getExtraData()));
        await(STATE_CHANGED, StateId.DISCONNECTED.name());
    }

    @Test
    public void badSnapshotKeepsTheLinkAndSimpleAuthRequiredDisconnectsSilently() throws Exception {
        messageBus.registerListener(SERVICE_COMMAND, recorder);
        connectToDeploymentServer();
        await(DEVICE_READY, null);

        // Two result codes are sent in a row. The first must leave the link up, and the second
        // must lead to a silent disconnect command and an AuthType of 2.
        server.queueError(ServerCode.SYNC_RESULT_BAD_SNAPSHOT.getError());
        assertEquals(ServerCode.SYNC_RESULT_BAD_SNAPSHOT, ServerCode.fromBundle(await(ERROR_RECEIVED, null).getExtraData()));
        // still connected: the next code arrives
        server.queueError(ServerCode.SYNC_RESULT_AUTH_SIMPLE_REQUIRED.getError());

        assertEquals(ServerCode.SYNC_RESULT_AUTH_SIMPLE_REQUIRED, ServerCode.fromBundle(await(ERROR_RECEIVED, null).getExtraData()));
        await(SERVICE_COMMAND, "DISCONNECT_SILENT");
        await(STATE_CHANGED, StateId.DISCONNECTED.name());
        // Reading with the default -1 makes a missing setting fail the assertion.
        assertEquals(2, settings.getValue(StorageKey.forSectionAndKey("Auth", "AuthType")).getInteger(-1));
    }

    @Test
    public void journaledEventReachesTheServerEventLog() throws Exception {
        final String text = ServerCode.SYNC_RESULT_BAD_SNAPSHOT.getMessage(RuntimeEnvironment.getApplication());
        connectToDeploymentServer();
        await(DEVICE_READY, null);

        // the device journals a warning for the result code
        server.queueError(ServerCode.SYNC_RESULT_BAD_SNAPSHOT.getError());

        CommEventLogMsg entry;
        // Skips other journal entries until the one carrying this code's text arrives. Each wait
        // has its own WAIT, and a null entry ends the test.
        do {
            entry = server.awaitEventLogEntry(WAIT);
            assertNotNull(entry);
        } while (!text.equals(entry.getMessage()));
        assertEquals(McEvent.CUSTOM_MESSAGE.getId(), entry.getEvent());
        assertEquals(LogLevel.WARN.getId(), entry.getLogLevel());
    }

    @Test
    public void fileSentInBlocksArrivesWholeUnderItsName() throws Exception {
        final File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download/agent.apk");
        // 3 × BLOCK_SIZE − 100 bytes gives three blocks, the last one 100 bytes short. The fixed
        // seed makes the data repeatable.
        final byte[] content = new byte[3 * DeploymentServerStub.BLOCK_SIZE - 100];
        new Random(7).nextBytes(content);
        connectToDeploymentServer();
        await(DEVICE_READY, null);

        server.queueFile(target.getAbsolutePath(), content);

        assertArrivesWhole(target, content);
    }

    @Test
    public void bareFileNameWithoutExternalStorageIsJournaled() throws Exception {
        // With external storage reported as unmounted, a file name with no directory must lead the
        // device to journal the not-mounted string, which the loop below waits for.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        connectToDeploymentServer();
        await(DEVICE_READY, null);

        server.queueFile("agent.apk", new byte[100]);

        final String text = RuntimeEnvironment.getApplication().getString(R.string.str_error_external_storage_not_mounted);
        CommEventLogMsg entry;
        do {
            entry = server.awaitEventLogEntry(WAIT);
            assertNotNull(entry);
        } while (!text.equals(entry.getMessage()));
    }

    private void assertArrivesWhole(File target, byte[] content) throws Exception {
        final long end = System.currentTimeMillis() + WAIT;
        // Polls until the file exists at full length, then compares the bytes and checks that no
        // file with the temporary suffix is left.
        while (!(target.exists() && target.length() == content.length) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertArrayEquals(content, java.nio.file.Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getPath() + CommFileBlockMsg.TEMPORARY_EXTENTION).exists());
    }

    @Test
    public void fileRequestedByTheServerIsUploadedInBlocks() throws Exception {
        final File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/agent.log");
        // 2 × BLOCK_SIZE + 100 bytes gives three blocks, the last holding 100 bytes.
        final byte[] content = new byte[2 * DeploymentServerStub.BLOCK_SIZE + 100];
        new Random(11).nextBytes(content);
        source.getParentFile().mkdirs();
        java.nio.file.Files.write(source.toPath(), content);
        connectToDeploymentServer();
        await(DEVICE_READY, null);

        server.queueUploadRequest(source.getAbsolutePath());

        assertArrayEquals(content, server.awaitUpload(WAIT));
    }

    @Test
    public void contentSyncDeliversLibraryFilesToTheirPaths() throws Exception {
        final File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "content/manual.pdf");
        final byte[] content = new byte[DeploymentServerStub.BLOCK_SIZE + 10];
        new Random(5).nextBytes(content);
        // the library knows version 3 of file 12
        injector.getInstance(ContentLibraryStorage.class).cleanTable();
        final ContentValues item = new ContentValues();
        item.put("file_id", 12);
        item.put("version", 3);
        item.put("system_path", target.getPath());
        injector.getInstance(DatabaseHelper.class).getDatabase().insert("content_library", null, item);
        messageBus.registerListener(CONTENT_SYNC, recorder);
        connectToDeploymentServer();
        await(DEVICE_READY, null);

        // The stub sends a sync message, the file, and a second sync message. The test expects the
        // start action with TOTAL_FILES of 1, then the end action.
        server.queueContentSync(1, 1, content.length);
        server.queueContentFile(12, 3, content);
        server.queueContentSync(2, 0, 0);

        assertEquals(1, await(CONTENT_SYNC, "start").getExtraData().getInt(ContentSyncHandler.TOTAL_FILES));
        // The device must request content in blocks of 100 × 1024 = 102400 bytes.
        assertEquals(Integer.valueOf(100 * 1024), server.awaitContentBlockSize(WAIT));
        await(CONTENT_SYNC, "end");
        assertArrivesWhole(target, content);
    }

    @Test
    public void unreachablePrimaryServerFallsBackToTheBackupList() throws Exception {
        // Binding to a free port and closing it at once gives an address that refuses connections.
        // The primary server fails, and the device must reach the stub through the ConnBak list.
        final java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        final String unreachable = "127.0.0.1:" + closed.getLocalPort();
        closed.close();
        settings.setValue(Constants.FULL_DEPLOYSVR1, StorageValue.fromString(unreachable));
        settings.setValue(StorageKey.forSectionAndKey("ConnBak", "DeploySvr1"), StorageValue.fromString(server.getAddress()));

        injector.getInstance(CommunicationManager.class).connect();

        await(STATE_CHANGED, StateId.CONNECTED.name());
        assertNotNull(server.awaitDeviceInfo(WAIT));
    }

    @Test
    public void scriptSentByTheServerRuns() throws Exception {
        final String progressStart = "net.quaritor.mobicontrol.installer.progress_bar_start";
        messageBus.registerListener(progressStart, recorder);
        connectToDeploymentServer();
        await(DEVICE_READY, null);

        server.queueScript("__upgradeinfo 3");

        // The script's argument, 3, must come back as totalBlocks in the progress start message.
        assertEquals(3, await(progressStart, "apply").getExtraData().getInt("totalBlocks"));
    }

    @Test
    public void connectCommandConnectsAndWhileConnectedStartsANewSession() throws Exception {
        service = Robolectric.buildService(MobiControlService.class).create();
        settings.setValue(Constants.FULL_DEPLOYSVR1, StorageValue.fromString(server.getAddress()));
        // the command looks at the connection status at this pace while it waits for the disconnect
        settings.setValue(StorageKey.forSectionAndKey("Comm", "RetryDelay"), StorageValue.fromInt(50));

        // The connect command is parsed and run locally, and it must report OK.
        assertEquals(CommandResult.OK, injector.getInstance(CommandExecutor.class)
                .execute(injector.getInstance(ScriptParser.class).parse("connect")));
        await(STATE_CHANGED, StateId.CONNECTED.name());
        assertNotNull(server.awaitDeviceInfo(WAIT));

        // A connect script sent while the link is up must drop the link and open a new one. The
        // stub then counts two accepted devices.
        server.queueScript("connect");
        await(STATE_CHANGED, StateId.DISCONNECTED.name());
        await(STATE_CHANGED, StateId.CONNECTED.name());
        assertNotNull(server.awaitDeviceInfo(WAIT));
        assertEquals(2, server.getAcceptedDevices());
    }

    @Test
    public void unenrollFromMainSendsTheDeviceInfoBeforeTheLinkCloses() throws Exception {
        service = Robolectric.buildService(MobiControlService.class).create();
        connectToDeploymentServer();
        assertNotNull(server.awaitDeviceInfo(WAIT));
        // The device is marked enrolled before Main is built.
        injector.getInstance(ConnectionSettings.class).setEnrolled(true);
        final Main main = Robolectric.buildActivity(Main.class).setup().get();

        // the device info and the disconnect reach the service one right after the other
        main.findViewById(R.id.main_unenroll_button).performClick();

        await(STATE_CHANGED, StateId.DISCONNECTED.name());
        // This is a second device info. The first was taken right after connecting.
        assertNotNull(server.awaitDeviceInfo(WAIT));
    }

    @Test
    public void manualModeFromTheServerDisconnectsWithoutARetry() throws Exception {
        service = Robolectric.buildService(MobiControlService.class).create();
        // registered again after the connection manager the service made: a state change reaches
        // this test once the service has decided on a retry
        messageBus.unregisterListener(STATE_CHANGED, recorder);
        messageBus.registerListener(STATE_CHANGED, recorder);
        // The configuration the stub sends sets connection mode 2.
        server.setConfiguration("Comm.ConnMode", "2");

        connectToDeploymentServer();
        await(STATE_CHANGED, StateId.DISCONNECTED.name());

        // Runs the main looper through one retry delay. No queued service start afterwards means
        // no reconnect was scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(injector.getInstance(ConnectionSettings.class).getRetryDelay()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void reconnectLoadConfigAndSettingsRequiredCommandsActOnTheLink() throws Exception {
        // This local variable hides the field, so the field stays null. As a result, await feeds
        // no service starts here and tearDown does not destroy this service. The commands below
        // call onStartCommand directly, with distinct start ids.
        final MobiControlService service = Robolectric.buildService(MobiControlService.class).create().get();
        messageBus.registerListener(SERVICE_COMMAND, recorder);
        connectToDeploymentServer();
        assertNotNull(server.awaitDeviceInfo(WAIT));

        service.onStartCommand(new Intent().putExtra("params", "RECONNECT"), 0, 1);
        await(STATE_CHANGED, StateId.DISCONNECTED.name());
        await(STATE_CHANGED, StateId.CONNECTED.name());
        assertNotNull(server.awaitDeviceInfo(WAIT));

        // Mode 2 is stored before LOAD_CONFIG, so reloading the configuration must make the
        // service post DISCONNECT.
        settings.setValue(StorageKey.fromString("Comm.ConnMode"), StorageValue.fromInt(2));
        service.onStartCommand(new Intent().putExtra("params", "LOAD_CONFIG"), 0, 2);
        await(SERVICE_COMMAND, "DISCONNECT");

        service.onStartCommand(new Intent().putExtra("params", "SETTINGS_REQUIRED"), 0, 3);
        await(STATE_CHANGED, StateId.DISCONNECTED.name());
        Intent welcome = null;
        // Polls the started activities until one appears or WAIT runs out. It must be
        // SplashActivity.
        for (long end = System.currentTimeMillis() + WAIT; welcome == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            welcome = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(SplashActivity.class.getName(), welcome.getComponent().getClassName());
    }

    @Test
    public void statsRequestIsAnsweredWithTheCollectedItems() throws Exception {
        final CollectedDataStorage storage = injector.getInstance(CollectedDataStorage.class);
        // Two items that share id -3 are stored so the answer can be checked for both.
        storage.store(new CollectedItem(-3, 0), System.currentTimeMillis(), new byte[]{42, 0, 0, 0});
        storage.store(new CollectedItem(-3, 7), System.currentTimeMillis(), new byte[]{7, 0, 0, 0});
        connectToDeploymentServer();
        await(DEVICE_READY, null);

        server.queueStatsRequest(CommBinaryDataSubType.BT_DEVICE_STATS.getId());

        // The stub reports the item ids in the order it received them. The device must clear its
        // storage once they are sent.
        assertEquals(Arrays.asList(-3, -3), server.awaitStats(WAIT));
        assertTrue(storage.getItems().isEmpty());
    }

    @Test
    public void tlsLinkFetchesTheRootCertificateBeforeDeviceInfo() throws Exception {
        // Builds a server-side TLS context from the bundled keystore. The stub must be restarted,
        // since TLS is set before start. It also receives the server certificate's encoded bytes
        // to send to the device.
        final char[] password = "stubpass".toCharArray();
        final KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        serverKeys.load(getClass().getResourceAsStream("/comm/stub-server.p12"), password);
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(serverKeys, password);
        final SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        server.stop();
        server = new DeploymentServerStub(injector.getInstance(Logger.class));
        server.setTls(serverContext, serverKeys.getCertificate("stub-server").getEncoded());
        server.start(0);
        settings.setValue(StorageKey.forSectionAndKey("Comm", "TLS"), StorageValue.fromBoolean(true));

        connectToDeploymentServer();

        assertNotNull(server.awaitDeviceInfo(WAIT));
        assertTrue(injector.getInstance(LocalKeyStore.class).hasRootCA());
        // The binary data message must come before the device info in the stub's received order.
        assertTrue(server.getReceivedTypes().indexOf(CommBinaryDataMsg.MESSAGE_TYPE)
                < server.getReceivedTypes().indexOf(CommDeviceInfoMsg.MESSAGE_TYPE));
    }

    @Test
    public void scheduleDecidesWhetherToBeConnected() {
        final ConnectionScheduleManager scheduleManager = injector.getInstance(ConnectionScheduleManager.class);
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The minute of the day in UTC, from 0 to 1439.
        final int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Mode 1 is stored before each reloadSchedule, which the two schedule checks rely on.
        settings.setValue(StorageKey.fromString("Comm.ConnMode"), StorageValue.fromInt(1));

        // A window from 60 minutes before to 60 minutes after now, clipped to the day, must count
        // as inside the schedule and register a ConnectSchedule job.
        setDailyWindow(Math.max(0, minute - 60), Math.min(24 * 60 - 1, minute + 60));
        scheduleManager.reloadSchedule();
        assertTrue(scheduleManager.isInsideSchedule());
        assertTrue(injector.getInstance(Scheduler.class).exists(ConnectSchedule.class.getCanonicalName()));

        // Moves the window out of reach: 60–120 minutes later if that fits in the day, else 60–120
        // minutes earlier. At minute 1400, 1520 is past 1440, so the window is 1280–1340.
        if (minute + 120 < 24 * 60) {
            setDailyWindow(minute + 60, minute + 120);
        } else {
            setDailyWindow(minute - 120, minute - 60);
        }
        scheduleManager.reloadSchedule();
        assertFalse(scheduleManager.isInsideSchedule());
    }

    private void setDailyWindow(int fromMinute, int toMinute) {
        // For example, 600 and 660 give "Daily,10:00-11:00". The window is stored under
        // Schedules/Schd at index 1.
        final String window = String.format("Daily,%d:%02d-%d:%02d", fromMinute / 60, fromMinute % 60, toMinute / 60, toMinute % 60);
        settings.setValue(StorageKey.forSectionAndKey("Schedules", "Schd").at(1), StorageValue.fromString(window));
    }
}
