package net.quaritor.mobicontrol.ui.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.comm.Constants;
import net.quaritor.comm.ServerCode;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.stub.server.DeploymentServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Enrollment as a user does it on the enrollment screen, against the server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollEndToEndTest {
    private static final long WAIT = 15000;
    private static final String DEVICE_READY = "net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY";

    private Injector injector;
    private SettingsStorage settings;
    private DeploymentServerStub server;
    private EnrollmentActivity screen;
    private final List<Message> ready = Collections.synchronizedList(new ArrayList<Message>());

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), EnrollmentActivity.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        injector = BaseApplication.getInjector();
        settings = injector.getInstance(SettingsStorage.class);
        injector.getInstance(MessageBus.class).registerListener(DEVICE_READY, new MessageListener() {
            @Override
            public void receive(Message message) {
                ready.add(message);
            }
        });
        server = new DeploymentServerStub(injector.getInstance(Logger.class));
        server.start(0);
        settings.setValue(StorageKey.forSectionAndKey("Enrolment", "ServerName"), StorageValue.fromString(server.getAddress()));
        settings.setValue(StorageKey.forSectionAndKey("Comm", "TLS"), StorageValue.fromBoolean(false));
        screen = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void press(String text) {
        if (text != null) {
            ((EditText) screen.findViewById(R.id.EnrollmentIdField)).setText(text);
        }
        ((Button) screen.findViewById(R.id.EnrollmentBtn)).performClick();
    }

    /** Enrolls with this server's address, the device class and site name the screen then asks for. */
    private void enrollByAddress() {
        press(server.getAddress());
        ((EditText) screen.findViewById(R.id.EnrollmentDeviceClass)).setText("Phones");
        ((EditText) screen.findViewById(R.id.EnrollmentSiteName)).setText("Site A");
        // the user typed in the last field; the shadow activity reports its focus only when told
        shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.EnrollmentSiteName));
        press(null);
    }

    /** Runs the service for each start intent and idles the main looper until the condition holds. */
    private boolean runUntil(Condition condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + WAIT;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Robolectric.buildService(MobiControlService.class, started).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.holds();
    }

    private interface Condition {
        boolean holds();
    }

    private static AlertDialog authDialog() {
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown.findViewById(R.id.auth_password) != null) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }

    @Test
    public void knownEnrollmentIdEndsWithTheDeviceReady() throws Exception {
        server.addEnrollmentId("KNOWNID1");

        press("KNOWNID1");

        assertTrue(runUntil(new Condition() {
            @Override
            public boolean holds() {
                return !ready.isEmpty();
            }
        }));
        assertEquals(server.getAddress(), settings.getValue(Constants.FULL_DEPLOYSVR1).getString(null));
        assertTrue(injector.getInstance(AgentManager.class).isConfigReceived());
        assertTrue(injector.getInstance(ConnectionSettings.class).isEnrolled());
        // enrolled on the enrollment server, then configured by the deployment server it named
        assertEquals(2, server.getDeviceInfos().size());
    }

    @Test
    public void unknownEnrollmentIdShowsTheServerMessage() throws Exception {
        press("NOSUCHID");

        final String expected = screen.getString(R.string.enrollment_id_not_found);
        assertTrue(runUntil(new Condition() {
            @Override
            public boolean holds() {
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        }));
    }

    @Test
    public void emptyIdShowsThePromptAndStartsNothing() {
        press("");

        assertEquals(screen.getString(R.string.str_welcome_pin),
                ((android.widget.TextView) screen.findViewById(R.id.EnrollmentStatus)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void addressEnrollmentConnectsToThatServer() throws Exception {
        enrollByAddress();

        assertTrue(runUntil(new Condition() {
            @Override
            public boolean holds() {
                return !server.getDeviceInfos().isEmpty();
            }
        }));
        assertEquals("Phones", server.getDeviceInfos().get(0).getString("Class"));
    }

    @Test
    public void authRequiredAsksTheUserAndSendsTheAnswer() throws Exception {
        server.queueError(ServerCode.SYNC_RESULT_AUTH_REQUIRED.getError());
        enrollByAddress();

        assertTrue(runUntil(new Condition() {
            @Override
            public boolean holds() {
                return authDialog() != null;
            }
        }));
        final AlertDialog dialog = authDialog();
        ((EditText) dialog.findViewById(R.id.auth_user_name)).setText("alice");
        ((EditText) dialog.findViewById(R.id.auth_password)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(runUntil(new Condition() {
            @Override
            public boolean holds() {
                final List<net.quaritor.mobicontrol.util.KeyValueString> infos = server.getDeviceInfos();
                return infos.size() > 1 && infos.get(infos.size() - 1).getString("AuthData") != null;
            }
        }));
    }

    @Test
    public void compatibilityModeWarnsOfTheCertificateMismatch() throws Exception {
        injector.getInstance(AgentConfigurationManager.class)
                .enforceMdm(new ApiConfiguration(Vendor.GENERIC, Mdm.COMPATIBILITY, Build.VERSION.SDK_INT, false));
        BaseApplication.rollbackAndRestart();

        final EnrollmentActivity restarted = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();

        final AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(restarted.getString(R.string.discovery_certificate_mismatch), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(restarted.isFinishing());
    }
}
