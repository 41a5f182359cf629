package net.quaritor.mobicontrol.ui.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.app.admin.DevicePolicyManager;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.comm.ServerCode;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.DeviceAdminAdapter;
import net.quaritor.mobicontrol.ui.ActivateAdminActivity;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * Checks on the enrollment path: the server asking for credentials, device admin asked for before the download.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollChecksTest {
    private static final long WAIT = 15000;

    private Injector injector;
    private SettingsStorage settings;
    private DeploymentServerStub server;
    private EnrollmentActivity screen;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), EnrollmentActivity.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        injector = BaseApplication.getInjector();
        settings = injector.getInstance(SettingsStorage.class);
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
    public void authRequiredAsksTheUserAndSendsTheAnswer() throws Exception {
        server.queueError(ServerCode.SYNC_RESULT_AUTH_REQUIRED.getError());
        press(server.getAddress());
        ((EditText) screen.findViewById(R.id.EnrollmentDeviceClass)).setText("Phones");
        ((EditText) screen.findViewById(R.id.EnrollmentSiteName)).setText("Site A");
        shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.EnrollmentSiteName));
        press(null);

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
    public void inactiveAdminIsRequestedBeforeTheDownload() throws Exception {
        final android.app.Application app = RuntimeEnvironment.getApplication();
        server.addEnrollmentId("KNOWNID1");
        server.queueScript("__upgradeinfo 1");
        press("KNOWNID1");

        final List<Intent> adminRequests = new ArrayList<>();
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
        final android.content.pm.ResolveInfo resolved = app.getPackageManager().resolveActivity(adminRequests.get(0), 0);
        assertEquals(ActivateAdminActivity.class.getName(), resolved.activityInfo.name);
        final ActivateAdminActivity prompt = Robolectric.buildActivity(ActivateAdminActivity.class, adminRequests.get(0)).setup().get();
        final ComponentName admin = new ComponentName(app, DeviceAdminAdapter.class);
        assertEquals(admin, shadowOf(prompt).getNextStartedActivityForResult().intent
                .getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }
}
