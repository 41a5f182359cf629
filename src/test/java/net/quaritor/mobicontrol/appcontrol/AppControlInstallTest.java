/*
 * Drives the script install command while the APK arrives through AsyncFileStorage in blocks, and
 * checks that the command waits for the last block and that the install session then finishes
 * successfully. Once the package is registered with the package manager, it checks installed and
 * enabled queries, the program listing, a macro lookup and the uninstall request through
 * GenericApplicationManager. setUp activates DeviceAdminAdapter as device admin and takes the
 * application's injector; run parses a script and executes it with the injected parser and
 * executor.
 */
package net.quaritor.mobicontrol.appcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.quaritor.comm.CommFileBlockMsg;
import net.quaritor.comm.asyncfile.AsyncFileStorage;
import net.quaritor.comm.misc.SotiDataBuffer;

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
    /**
     * Package name inside the sample APK; the listing check expects version name 1.3 for it.
     */
    private static final String PACKAGE = "org.example.sample";

    private Application app;
    private Injector injector;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers DeviceAdminAdapter as an active admin with the shadow DevicePolicyManager
        // before the injector's objects are used.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminAdapter.class));
        injector = BaseApplication.getInjector();
    }

    /**
     * Parses and executes synchronously on the calling thread, so a call blocks for as long as the
     * script's command does.
     */
    private CommandResult run(final String script) {
        return injector.getInstance(CommandExecutor.class).execute(injector.getInstance(ScriptParser.class).parse(script));
    }

    @Test
    public void scriptInstallsAndUninstallsThroughThePackageInstaller() throws Exception {
        final ApplicationManager manager = injector.getInstance(ApplicationManager.class);
        assertTrue(manager instanceof GenericApplicationManager);
        final PackageManager pm = app.getPackageManager();
        final PackageInstaller installer = pm.getPackageInstaller();
        // The callback is registered before the install so that its session's finish is recorded.
        final List<Boolean> finished = InstallSessions.recordFinished(app);
        final File apk = InstallSessions.sampleApk(app);

        // the APK is still arriving from the server: the install waits for its last block
        final AsyncFileStorage files = injector.getInstance(AsyncFileStorage.class);
        // A status-0 block carries all of the file's bytes but leaves the transfer open, so the
        // install started next has to wait.
        files.add(block(apk, Files.readAllBytes(apk.toPath()), 0));
        // The install runs on its own thread because it blocks until the last block arrives; the
        // FutureTask lets the test check isDone and wait with a time limit.
        final FutureTask<CommandResult> install = new FutureTask<>(new Callable<CommandResult>() {
            @Override
            public CommandResult call() {
                return run("install \"" + apk.getAbsolutePath() + "\"");
            }
        });
        new Thread(install).start();
        // After 1.5 s the install must still be waiting, showing it does not go ahead before the
        // final block.
        Thread.sleep(1500);
        assertFalse(install.isDone());
        // An empty block with status 200 ends the transfer and releases the waiting install.
        files.add(block(apk, new byte[0], 200));
        assertEquals(CommandResult.OK, install.get(20, TimeUnit.SECONDS));
        // Idling delivers the session callback posted to the main looper, so finished holds
        // exactly one true.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(true), finished);

        // Android installs the committed package.
        shadowOf(pm).installPackage(pm.getPackageArchiveInfo(apk.getPath(), 0));
        assertTrue(manager.isApplicationInstalled(PACKAGE));
        // The listing text must contain the package name followed by version 1.3, each field
        // delimited by @@.
        assertTrue(manager.getInstalledPrograms().toString().contains("@@" + PACKAGE + "@@1.3@@"));
        // a macro stands for the packages it names
        final android.content.pm.PackageInfo store = new android.content.pm.PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new android.content.pm.ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(pm).installPackage(store);
        assertTrue(manager.isApplicationInstalled("%play%"));
        assertTrue(manager.isApplicationEnabled("%play%"));

        assertEquals(CommandResult.OK, run("uninstall " + PACKAGE));
        // A recorded status receiver shows the uninstall request reached the PackageInstaller.
        assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver(PACKAGE));
    }

    /**
     * Blocks are tied to a transfer by the file's absolute path, the same path the install command
     * names; the data buffer spans the full array and the status carries the command code.
     */
    private CommFileBlockMsg block(final File file, final byte[] data, final int command) {
        final CommFileBlockMsg block = injector.getInstance(CommFileBlockMsg.class);
        block.setRealFileName(file.getAbsolutePath());
        block.setBuffer(new SotiDataBuffer(data, 0, data.length));
        block.setStatus(command);
        return block;
    }

    @Test
    public void missingApkFailsTheInstall() {
        // A path with no file behind it makes installApplication return -1 rather than throw.
        assertEquals(-1, injector.getInstance(ApplicationManager.class)
                .installApplication(new File(app.getFilesDir(), "none.apk").getPath(), StorageType.INTERNAL_MEMORY));
    }
}
