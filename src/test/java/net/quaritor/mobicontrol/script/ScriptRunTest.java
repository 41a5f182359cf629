/*
 * Runs device scripts and checks their effects through MessageManager, the progress bus messages
 * and DeviceConfigurationModel. Some tests run a script directly through ScriptParser and
 * CommandExecutor. Others point the settings at a DeploymentServerStub that sends the script over
 * a real connection. setUp gives the telephony shadow a device id for %IMEI% and records every
 * progress_bar_start message. A closing __upgradeinfo line publishes that message with its
 * totalBlocks, so it marks that the script has finished and also shows that the line ran.
 */
package net.quaritor.mobicontrol.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.comm.Constants;
import net.quaritor.comm.communication.CommunicationManager;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.datacollection.CollectedDataStorage;
import net.quaritor.mobicontrol.datacollection.items.CollectedItem;
import net.quaritor.mobicontrol.labels.CustomAttributeStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagecenter.MessageManager;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.ui.models.DeviceConfigurationModel;
import net.quaritor.stub.server.DeploymentServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScriptRunTest {
    private static final String IMEI = "356938035643809";

    private Injector injector;
    /**
     * Filled by the bus listener, which may run on the communication thread, so additions are
     * synchronized on the list itself.
     */
    private final List<Message> progress = new ArrayList<>();

    @Before
    public void setUp() {
        final Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the device id is set, so the app is allowed to read it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        injector = BaseApplication.getInjector();
        injector.getInstance(MessageBus.class).registerListener("net.quaritor.mobicontrol.installer.progress_bar_start",
                new MessageListener() {
                    @Override
                    public void receive(final Message message) {
                        synchronized (progress) {
                            progress.add(message);
                        }
                    }
                });
    }

    /**
     * Parses the whole script and executes it at once, giving a single CommandResult for all its
     * lines.
     */
    private CommandResult run(final String script) {
        return injector.getInstance(CommandExecutor.class).execute(injector.getInstance(ScriptParser.class).parse(script));
    }

    /**
     * Connects to the started server stand-in, which sends the script, and waits until the
     * script's closing __upgradeinfo has run.
     */
    private void runSentBy(final DeploymentServerStub server, final String script) throws Exception {
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        // TLS is turned off and the primary deployment server is set to the stub, so connect()
        // reaches the stub.
        settings.setValue(StorageKey.forSectionAndKey("Comm", "TLS"), StorageValue.fromBoolean(false));
        settings.setValue(Constants.FULL_DEPLOYSVR1, StorageValue.fromString(server.getAddress()));
        server.queueScript(script);
        final CommunicationManager communicationManager = injector.getInstance(CommunicationManager.class);
        communicationManager.connect();
        try {
            // Polls every 20 ms for up to 10 seconds until a progress message arrives; a timeout
            // ends the loop without failing, and the caller's progress.get(0) then throws.
            final long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end && progress.isEmpty()) {
                Thread.sleep(20);
            }
        } finally {
            // The finally block disconnects and stops the stub even when the wait is interrupted,
            // so no connection or server outlives the test.
            communicationManager.disconnect();
            server.stop();
        }
    }

    @Test
    public void scriptSentByTheServerRunsEachCommandWithMacrosReplaced() throws Exception {
        final DeploymentServerStub server = new DeploymentServerStub(injector.getInstance(Logger.class));
        server.start(0);
        runSentBy(server, "showmessagebox \"IMEI %IMEI%\" NO_TIMER\r\n__upgradeinfo 5\r\n");

        final MessageManager messages = injector.getInstance(MessageManager.class);
        // %IMEI% must be replaced by the device id given to the telephony shadow in setUp.
        assertEquals("IMEI " + IMEI, messages.getMessages().get(0).getText());
        assertEquals(5, progress.get(0).getExtraData().getInt("totalBlocks"));
    }

    @Test
    public void customDataAttributeBatteryServerListAndDeviceNameMacrosAreReplaced() throws Exception {
        final DeploymentServerStub server = new DeploymentServerStub(injector.getInstance(Logger.class));
        server.start(0);
        // Collected item 5 stored as "blue" is what %CustomData:5% must resolve to.
        injector.getInstance(CollectedDataStorage.class).store(new CollectedItem(5, 0), System.currentTimeMillis(), "blue".getBytes("UTF-8"));
        injector.getInstance(CustomAttributeStorage.class).setValue("dept", "Sales");
        // A sticky battery broadcast with level 21 of scale 50 must resolve %battery% to 21 * 100
        // / 50 = 42.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // a second priority, and a backup list repeating the primary server and naming the start of another
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        settings.setValue(StorageKey.forSectionAndKey("Connection", "PDS1_1"), StorageValue.fromString("127.0.0.1:5494"));
        settings.setValue(StorageKey.forSectionAndKey("ConnBak", "DeploySvr1"), StorageValue.fromString(server.getAddress()));
        settings.setValue(StorageKey.forSectionAndKey("ConnBak", "DeploySvr2"), StorageValue.fromString("127.0.0.1:549"));
        // The device name holds $ and a backslash, and the assertion requires them to come out
        // literally.
        settings.setValue(Constants.FULL_DEVICE_NAME, StorageValue.fromString("Lab $1 C:\\pc"));

        runSentBy(server, "showmessagebox \"%CustomData:5%|%CustomAttr:dept%|%battery%|%MCDSLIST%|%McDeviceName%\" NO_TIMER\r\n__upgradeinfo 1\r\n");

        assertEquals("blue|Sales|42|" + server.getAddress() + ";127.0.0.1:5494;127.0.0.1:549|Lab $1 C:\\pc",
                injector.getInstance(MessageManager.class).getMessages().get(0).getText());
    }

    @Test
    public void unknownCommandFailsAndTheNextLineStillRuns() {
        // The unknown command makes the script's result FAILED, yet __upgradeinfo on the next line
        // still publishes totalBlocks 3.
        assertEquals(CommandResult.FAILED, run("nosuchcommand 1\n__upgradeinfo 3"));
        assertEquals(3, progress.get(0).getExtraData().getInt("totalBlocks"));
    }

    @Test
    public void commandNamesAreMatchedInAnyCase() {
        // Mixed-case __UpgradeInfo must still match the command and run with the value 7.
        assertEquals(CommandResult.OK, run("__UpgradeInfo 7"));
        assertEquals(7, progress.get(0).getExtraData().getInt("totalBlocks"));
    }

    @Test
    public void disableUnenrollBlocksTheUsersUnenrollOutsideAdminMode() {
        // An admin password is stored first, so the app has an admin mode; the commands then set
        // and clear the unenroll block.
        injector.getInstance(SettingsStorage.class).setValue(StorageKey.fromString(AdminModeDirector.AUTH_ADMIN_PASSWORD),
                StorageValue.fromString("secret"));
        final DeviceConfigurationModel model = injector.getInstance(DeviceConfigurationModel.class);

        assertEquals(CommandResult.OK, run("__disableunenroll 1"));
        assertTrue(model.isUnenrollBlocked());
        assertEquals(CommandResult.OK, run("__disableunenroll 0"));
        assertFalse(model.isUnenrollBlocked());
    }
}
