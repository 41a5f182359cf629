/*
 * Drives enrollment through EnrollmentActivity against a DeploymentServerStub on loopback, with
 * TLS off and the stub stored as the enrolment server. The agent's work runs in
 * MobiControlService, so runUntil builds the service for each start intent the app recorded and
 * idles the main looper until a condition holds or 30 seconds pass. setUp also records
 * device-ready messages from the bus, which mark a finished enrollment. The tests cover enrollment
 * by ID and by address, input errors, an auth prompt, the compatibility warning, and an upgrade
 * run that installs and launches the agent.
 */
package net.quaritor.mobicontrol.ui.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.google.inject.Injector;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.comm.Constants;
import net.quaritor.comm.ServerCode;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.InstallSessions;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.admin.DeviceAdminAdapter;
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
import net.quaritor.mobicontrol.ui.ActivateAdminActivity;
import net.quaritor.mobicontrol.ui.DownloadProgressDialog;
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
 * Enrollment as a user does it on the enrollment screen, against the server stand-in on loopback, up to
 * the hand-over to the agent it installs.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollEndToEndTest {
    /**
     * Milliseconds runUntil waits before giving up.
     */
    private static final long WAIT = 30000;
    private static final String DEVICE_READY = "net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY";

    private Injector injector;
    private SettingsStorage settings;
    private DeploymentServerStub server;
    private EnrollmentActivity screen;
    /**
     * Synchronized so the test thread can poll it while the listener adds to it.
     */
    private final List<Message> ready = Collections.synchronizedList(new ArrayList<Message>());

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A running task with the enrollment screen on top lets code that asks for the front
        // activity see that screen.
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
        // Port 0 lets the stub pick a free port, which getAddress then reports.
        server.start(0);
        settings.setValue(StorageKey.forSectionAndKey("Enrolment", "ServerName"), StorageValue.fromString(server.getAddress()));
        // TLS is off so the client connects to the stub without it.
        settings.setValue(StorageKey.forSectionAndKey("Comm", "TLS"), StorageValue.fromBoolean(false));
        // Built last, so the screen starts with the server settings already stored.
        screen = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * A null text leaves the field as it is and only presses the button.
     */
    private void press(String text) {
        if (text != null) {
            ((EditText) screen.findViewById(R.id.EnrollmentIdField)).setText(text);
        }
        ((Button) screen.findViewById(R.id.EnrollmentBtn)).performClick();
    }

    /** Enrolls with this server's address, the device class and site name the screen then asks for. */
    private void enrollByAddress() {
        // Entering an address instead of an ID makes the screen ask for device class and site
        // name.
        press(server.getAddress());
        ((EditText) screen.findViewById(R.id.EnrollmentDeviceClass)).setText("Phones");
        ((EditText) screen.findViewById(R.id.EnrollmentSiteName)).setText("Site A");
        // the user typed in the last field; the shadow activity reports its focus only when told
        shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.EnrollmentSiteName));
        // The second press submits the device class and site name.
        press(null);
    }

    /** Runs the service for each start intent and idles the main looper until the condition holds. */
    private boolean runUntil(Condition condition) throws InterruptedException {
        // The condition is tested once more after the loop, so the result reflects the final state
        // even at the deadline.
        final long end = System.currentTimeMillis() + WAIT;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            Intent started;
            // Every recorded start intent is drained, each run on a newly created service
            // instance.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Robolectric.buildService(MobiControlService.class, started).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to progress between polls.
            Thread.sleep(50);
        }
        return condition.holds();
    }

    private interface Condition {
        boolean holds();
    }

    private static AlertDialog authDialog() {
        // The auth dialog is told apart from other shown dialogs by its password field.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown.findViewById(R.id.auth_password) != null) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }

    @Test
    public void knownEnrollmentIdEndsWithTheDeviceReady() throws Exception {
        // Only registered IDs are resolved by the stub.
        server.addEnrollmentId("KNOWNID1");

        press("KNOWNID1");

        assertTrue(runUntil(new Condition() {
            @Override
            public boolean holds() {
                return !ready.isEmpty();
            }
        }));
        // The deployment server setting ends up holding the stub's address.
        assertEquals(server.getAddress(), settings.getValue(Constants.FULL_DEPLOYSVR1).getString(null));
        assertTrue(injector.getInstance(AgentManager.class).isConfigReceived());
        assertTrue(injector.getInstance(ConnectionSettings.class).isEnrolled());
        // enrolled on the enrollment server, then configured by the deployment server it named
        assertEquals(2, server.getDeviceInfos().size());
    }

    @Test
    public void unknownEnrollmentIdShowsTheServerMessage() throws Exception {
        // The ID is not registered, so the server answers with not-found, shown as a toast.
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

        // An empty ID only restores the welcome prompt in the status text.
        assertEquals(screen.getString(R.string.str_welcome_pin),
                ((android.widget.TextView) screen.findViewById(R.id.EnrollmentStatus)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void malformedIdShowsTheErrorAndStartsNothing() {
        // "!!" is rejected on the screen, with no service start.
        press("!!");

        assertEquals(screen.getString(R.string.EnrollmentWrongInput), ShadowToast.getTextOfLatestToast());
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
        // The class comes from the device class field typed in enrollByAddress.
        assertEquals("Phones", server.getDeviceInfos().get(0).getString("Class"));
    }

    @Test
    public void authRequiredAsksTheUserAndSendsTheAnswer() throws Exception {
        // The first device info request is answered with auth-required.
        server.queueError(ServerCode.SYNC_RESULT_AUTH_REQUIRED.getError());
        enrollByAddress();

        assertTrue(runUntil(new Condition() {
            @Override
            public boolean holds() {
                return authDialog() != null;
            }
        }));
        // asking for credentials is no failure: no error toast
        assertNull(ShadowToast.getTextOfLatestToast());
        final AlertDialog dialog = authDialog();
        ((EditText) dialog.findViewById(R.id.auth_user_name)).setText("alice");
        ((EditText) dialog.findViewById(R.id.auth_password)).setText("secret");
        // OK resends device info with the credentials.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(runUntil(new Condition() {
            @Override
            public boolean holds() {
                final List<net.quaritor.mobicontrol.util.KeyValueString> infos = server.getDeviceInfos();
                // More than one device info is needed: the first sent before the prompt, the last
                // carrying AuthData.
                return infos.size() > 1 && infos.get(infos.size() - 1).getString("AuthData") != null;
            }
        }));
    }

    @Test
    public void compatibilityModeWarnsOfTheCertificateMismatch() throws Exception {
        // Compatibility mode is enforced, and the restart rebuilds the application with it.
        injector.getInstance(AgentConfigurationManager.class)
                .enforceMdm(new ApiConfiguration(Vendor.GENERIC, Mdm.COMPATIBILITY, Build.VERSION.SDK_INT, false));
        BaseApplication.rollbackAndRestart();

        final EnrollmentActivity restarted = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();

        final AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The fresh screen shows the certificate mismatch warning as soon as it is set up.
        assertEquals(restarted.getString(R.string.discovery_certificate_mismatch), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the warning finishes the screen.
        assertTrue(restarted.isFinishing());
    }

    @Test
    public void newUserUpgradeRunGetsAdminDownloadsInstallsAndLaunchesTheAgent() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final String agentPackage = "net.quaritor.mobicontrol.agent";
        final List<String> upgrade = Collections.synchronizedList(new ArrayList<String>());
        // Records upgrade actions; "success" marks the end of the upgrade.
        injector.getInstance(MessageBus.class).registerListener("net.quaritor.mobicontrol.AGENT_UPGRADE", new MessageListener() {
            @Override
            public void receive(Message message) {
                upgrade.add(message.getAction());
            }
        });
        final List<Boolean> installed = InstallSessions.recordFinished(app);
        server.addEnrollmentId("KNOWNID1");
        final byte[] apk = Files.readAllBytes(InstallSessions.sampleApk(app).toPath());
        // Ceiling division: a 2500-byte file in 1024-byte blocks gives (2500 + 1023) / 1024 = 3.
        final int blocks = (apk.length + DeploymentServerStub.BLOCK_SIZE - 1) / DeploymentServerStub.BLOCK_SIZE;
        final String path = new File(app.getFilesDir(), "agent.apk").getAbsolutePath();
        // Queued in order: the upgrade info with the block count, the file at that path, then the
        // install script for it.
        server.queueScript("__upgradeinfo " + blocks);
        server.queueFile(path, apk);
        server.queueScript("install \"" + path + "\"");
        // Android installs the agent the session committed
        final android.content.pm.PackageInfo agent = new android.content.pm.PackageInfo();
        agent.packageName = agentPackage;
        agent.applicationInfo = new android.content.pm.ApplicationInfo();
        agent.applicationInfo.packageName = agentPackage;
        final ComponentName main = new ComponentName(agentPackage, agentPackage + ".ui.SplashActivity");
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);

        // Only the admin request is awaited here; the download follows the consent.
        press("KNOWNID1");
        // a new user: device admin is asked for before the download, and the user consents
        final List<Intent> adminRequests = new ArrayList<Intent>();
        assertTrue(runUntil(new Condition() {
            @Override
            public boolean holds() {
                Intent next;
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    // Only the app's DEVICE_ADMIN action is kept; other started activities are
                    // dropped.
                    if ((app.getPackageName() + ".DEVICE_ADMIN").equals(next.getAction())) {
                        adminRequests.add(next);
                    }
                }
                return !adminRequests.isEmpty();
            }
        }));
        // Android resolves the implicit action to the activity that asks for the user's consent
        assertEquals(ActivateAdminActivity.class.getName(),
                app.getPackageManager().resolveActivity(adminRequests.get(0), 0).activityInfo.name);
        final ActivateAdminActivity prompt = Robolectric.buildActivity(ActivateAdminActivity.class, adminRequests.get(0)).setup().get();
        // Setting up the prompt starts the system consent screen for a result, carrying the admin
        // component.
        final Intent consent = shadowOf(prompt).getNextStartedActivityForResult().intent;
        final ComponentName admin = consent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(new ComponentName(app, DeviceAdminAdapter.class), admin);
        // Consent is simulated: the admin becomes active, the enabled broadcast is sent and the
        // prompt gets RESULT_OK.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        shadowOf(prompt).receiveResult(consent, Activity.RESULT_OK, null);

        assertTrue(runUntil(new Condition() {
            @Override
            public boolean holds() {
                return upgrade.contains("success");
            }
        }));
        // Idling runs UI work posted after success.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(true), installed);
        boolean barShown = false;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The progress bar's maximum is eight times the block count: 3 blocks give 24.
            barShown |= dialog instanceof DownloadProgressDialog && ((DownloadProgressDialog) dialog).getMax() == blocks * 8;
        }
        assertTrue(barShown);
        // The agent and its launcher activity are registered only after the install, so it can be
        // resolved for the launch.
        shadowOf(app.getPackageManager()).installPackage(agent);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        final List<Intent> launched = new ArrayList<Intent>();

        assertTrue(runUntil(new Condition() {
            @Override
            public boolean holds() {
                Intent next;
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    // Only explicit intents for the agent package count as the launch.
                    if (next.getComponent() != null && agentPackage.equals(next.getComponent().getPackageName())) {
                        launched.add(next);
                    }
                }
                return !launched.isEmpty();
            }
        }));
        // The agent is launched with startedFrom 1 and the deployment server address under its
        // settings key.
        assertEquals(1, launched.get(0).getIntExtra("startedFrom", 0));
        assertEquals(server.getAddress(), launched.get(0).getStringExtra(Constants.FULL_DEPLOYSVR1.getKey()));
    }
}
