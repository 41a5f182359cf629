package net.quaritor.mobicontrol.script;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.comm.Constants;
import net.quaritor.comm.communication.CommunicationManager;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagecenter.MessageManager;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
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
    private final List<Message> progress = new ArrayList<>();

    @Before
    public void setUp() {
        final Application app = RuntimeEnvironment.getApplication();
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

    private CommandResult run(final String script) {
        return injector.getInstance(CommandExecutor.class).execute(injector.getInstance(ScriptParser.class).parse(script));
    }

    @Test
    public void scriptSentByTheServerRunsEachCommandWithMacrosReplaced() throws Exception {
        final DeploymentServerStub server = new DeploymentServerStub(injector.getInstance(Logger.class));
        server.start(0);
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        settings.setValue(StorageKey.forSectionAndKey("Comm", "TLS"), StorageValue.fromBoolean(false));
        settings.setValue(Constants.FULL_DEPLOYSVR1, StorageValue.fromString(server.getAddress()));
        server.queueScript("showmessagebox \"IMEI %IMEI%\" NO_TIMER\r\n__upgradeinfo 5\r\n");
        final CommunicationManager communicationManager = injector.getInstance(CommunicationManager.class);
        communicationManager.connect();
        try {
            final long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end && progress.isEmpty()) {
                Thread.sleep(20);
            }
        } finally {
            communicationManager.disconnect();
            server.stop();
        }

        final MessageManager messages = injector.getInstance(MessageManager.class);
        assertEquals("IMEI " + IMEI, messages.getMessages().get(0).getText());
        assertEquals(5, progress.get(0).getExtraData().getInt("totalBlocks"));
    }

    @Test
    public void unknownCommandFailsAndTheNextLineStillRuns() {
        assertEquals(CommandResult.FAILED, run("nosuchcommand 1\n__upgradeinfo 3"));
        assertEquals(3, progress.get(0).getExtraData().getInt("totalBlocks"));
    }

    @Test
    public void commandNamesAreMatchedInAnyCase() {
        assertEquals(CommandResult.OK, run("__UpgradeInfo 7"));
        assertEquals(7, progress.get(0).getExtraData().getInt("totalBlocks"));
    }
}
