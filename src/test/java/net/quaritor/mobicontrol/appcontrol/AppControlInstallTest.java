package net.quaritor.mobicontrol.appcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.inject.Injector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.InstallSessions;
import net.quaritor.mobicontrol.admin.DeviceAdminAdapter;
import net.quaritor.mobicontrol.script.CommandExecutor;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Generic device: the script's install and uninstall go through GenericApplicationManager and
 * Android's package installer. The test plays Android's part of finishing the install.
 */
@RunWith(RobolectricTestRunner.class)
public class AppControlInstallTest {
    private static final String PACKAGE = "org.example.sample";

    private Application app;
    private Injector injector;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminAdapter.class));
        injector = BaseApplication.getInjector();
    }

    private CommandResult run(final String script) {
        return injector.getInstance(CommandExecutor.class).execute(injector.getInstance(ScriptParser.class).parse(script));
    }

    @Test
    public void scriptInstallsAndUninstallsThroughThePackageInstaller() throws Exception {
        final ApplicationManager manager = injector.getInstance(ApplicationManager.class);
        assertTrue(manager instanceof GenericApplicationManager);
        final PackageManager pm = app.getPackageManager();
        final PackageInstaller installer = pm.getPackageInstaller();
        final List<Boolean> finished = InstallSessions.recordFinished(app);
        final File apk = InstallSessions.sampleApk(app);

        assertEquals(CommandResult.OK, run("install \"" + apk.getAbsolutePath() + "\""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(true), finished);

        // Android installs the committed package.
        shadowOf(pm).installPackage(pm.getPackageArchiveInfo(apk.getPath(), 0));
        assertTrue(manager.isApplicationInstalled(PACKAGE));
        assertTrue(manager.getInstalledPrograms().toString().contains("@@" + PACKAGE + "@@1.3@@"));

        assertEquals(CommandResult.OK, run("uninstall " + PACKAGE));
        assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver(PACKAGE));
    }

    @Test
    public void missingApkFailsTheInstall() {
        assertEquals(-1, injector.getInstance(ApplicationManager.class)
                .installApplication(new File(app.getFilesDir(), "none.apk").getPath(), StorageType.INTERNAL_MEMORY));
    }
}
