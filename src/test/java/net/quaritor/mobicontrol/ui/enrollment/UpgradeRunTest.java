package net.quaritor.mobicontrol.ui.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.google.inject.Injector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.comm.Constants;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.admin.DeviceAdminAdapter;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * The agent upgrade as the installer runs it for a new user: device admin asked for, download in blocks,
 * install, hand-over to the new agent.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeRunTest {
    private static final long WAIT = 30000;
    private static final String AGENT = "net.quaritor.mobicontrol.agent";

    private Application app;
    private DeploymentServerStub server;
    private EnrollmentActivity screen;
    private final List<String> upgrade = Collections.synchronizedList(new ArrayList<String>());
    private final List<Intent> launched = new ArrayList<Intent>();
    private final List<Boolean> installed = Collections.synchronizedList(new ArrayList<Boolean>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, EnrollmentActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        final Injector injector = BaseApplication.getInjector();
        injector.getInstance(MessageBus.class).registerListener("net.quaritor.mobicontrol.AGENT_UPGRADE", new MessageListener() {
            @Override
            public void receive(Message message) {
                upgrade.add(message.getAction());
            }
        });
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int sessionId) { }
            @Override public void onBadgingChanged(int sessionId) { }
            @Override public void onActiveChanged(int sessionId, boolean active) { }
            @Override public void onProgressChanged(int sessionId, float progress) { }
            @Override public void onFinished(int sessionId, boolean success) {
                installed.add(success);
            }
        });
        server = new DeploymentServerStub(injector.getInstance(Logger.class));
        server.start(0);
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        settings.setValue(StorageKey.forSectionAndKey("Enrolment", "ServerName"), StorageValue.fromString(server.getAddress()));
        settings.setValue(StorageKey.forSectionAndKey("Comm", "TLS"), StorageValue.fromBoolean(false));
        screen = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private boolean runUntil(Condition condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + WAIT;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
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

    private static byte[] sampleApk() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = UpgradeRunTest.class.getResourceAsStream("/appcontrol/sample.apk")) {
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void upgradeDownloadsInstallsAndLaunchesTheAgent() throws Exception {
        server.addEnrollmentId("KNOWNID1");
        final byte[] apk = sampleApk();
        final int blocks = (apk.length + DeploymentServerStub.BLOCK_SIZE - 1) / DeploymentServerStub.BLOCK_SIZE;
        final String path = new File(app.getFilesDir(), "agent.apk").getAbsolutePath();
        server.queueScript("__upgradeinfo " + blocks);
        server.queueFile(path, apk);
        server.queueScript("install \"" + path + "\"");
        // Android installs the agent the session committed
        final android.content.pm.PackageInfo agent = new android.content.pm.PackageInfo();
        agent.packageName = AGENT;
        agent.applicationInfo = new android.content.pm.ApplicationInfo();
        agent.applicationInfo.packageName = AGENT;
        final ComponentName main = new ComponentName(AGENT, AGENT + ".ui.SplashActivity");
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);

        ((EditText) screen.findViewById(R.id.EnrollmentIdField)).setText("KNOWNID1");
        ((Button) screen.findViewById(R.id.EnrollmentBtn)).performClick();
        // a new user: device admin is asked for before the download, and the user consents
        final List<Intent> adminRequests = new ArrayList<Intent>();
        assertTrue(runUntil(new Condition() {
            @Override
            public boolean holds() {
                Intent next;
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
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
        final Intent consent = shadowOf(prompt).getNextStartedActivityForResult().intent;
        final ComponentName admin = consent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(new ComponentName(app, DeviceAdminAdapter.class), admin);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        shadowOf(prompt).receiveResult(consent, Activity.RESULT_OK, null);

        assertTrue(runUntil(new Condition() {
            @Override
            public boolean holds() {
                return upgrade.contains("success");
            }
        }));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(true), installed);
        boolean barShown = false;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            barShown |= dialog instanceof DownloadProgressDialog && ((DownloadProgressDialog) dialog).getMax() == blocks * 8;
        }
        assertTrue(barShown);
        shadowOf(app.getPackageManager()).installPackage(agent);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        assertTrue(runUntil(new Condition() {
            @Override
            public boolean holds() {
                Intent next;
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && AGENT.equals(next.getComponent().getPackageName())) {
                        launched.add(next);
                    }
                }
                return !launched.isEmpty();
            }
        }));
        final Intent launched = this.launched.get(0);
        assertEquals(1, launched.getIntExtra("startedFrom", 0));
        assertEquals(server.getAddress(), launched.getStringExtra(Constants.FULL_DEPLOYSVR1.getKey()));
    }
}
