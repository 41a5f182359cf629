/*
 * Checks what processPackage records for an announced package and how install chooses between
 * running now and deferring. An announcement whose Time lies a day ahead is scheduled and left
 * Downloaded with a deferred status. A Time of 0 makes install start the installer service at
 * once. Every announcement shares package id 17 and UseUTC 1, varying only the name and the time.
 */
package net.quaritor.mobicontrol.packager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.inject.Injector;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptorStorage;
import net.quaritor.mobicontrol.packager.pcg.PackageState;
import net.quaritor.mobicontrol.schedule.Scheduler;
import net.quaritor.mobicontrol.util.DateTimeUtils;
import net.quaritor.mobicontrol.util.KeyValueString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageListTest {
    private Injector injector;
    private SotiPackageManager packageManager;
    private PackageDescriptorStorage storage;

    @Before
    public void setUp() {
        injector = BaseApplication.getInjector();
        packageManager = injector.getInstance(SotiPackageManager.class);
        storage = injector.getInstance(PackageDescriptorStorage.class);
    }

    /**
     * windowsTime is in the format DateTimeUtils.convertJavaTimeToWindowsTime produces from Java
     * milliseconds; the tests pass 0 for a package that is due at once.
     */
    private void announce(final String name, final long windowsTime) throws Exception {
        final KeyValueString entry = new KeyValueString();
        entry.addString("Pck1", name);
        entry.addString("Cmd", PackageState.PendingInstall.getCommand());
        entry.addString("PkgId", "17");
        entry.addString("Time", String.valueOf(windowsTime));
        entry.addString("UseUTC", "1");
        packageManager.processPackage(entry, 1);
    }

    @Test
    public void pendingInstallEntryIsRecorded() throws Exception {
        announce("tools.pcg", 0);

        final PackageDescriptor descriptor = storage.findByName("tools.pcg");
        assertEquals(PackageState.PendingInstall, descriptor.getState());
        // The PkgId from the announcement is stored as the descriptor's package id.
        assertEquals("17", descriptor.getPackageId());
    }

    @Test
    public void packageWithTimeAheadIsScheduledNotInstalled() throws Exception {
        // 24 * 3600 * 1000L is one day, 86,400,000 ms, added to the current time before
        // conversion.
        announce("later.pcg", DateTimeUtils.convertJavaTimeToWindowsTime(System.currentTimeMillis() + 24 * 3600 * 1000L));

        packageManager.install("later.pcg", false);

        final PackageDescriptor descriptor = storage.findByName("later.pcg");
        // A deferred install is registered under the schedule prefix followed by the descriptor's
        // id, so it can be looked up from the descriptor.
        assertTrue(injector.getInstance(Scheduler.class).exists(PackageInstallSchedule.SCHEDULE_ID_PREFIX + descriptor.getId()));
        // No service start was recorded, so nothing was installed yet.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(PackageState.Downloaded, descriptor.getState());
        // The deferral is recorded as the DEFFERED protocol code in the descriptor's dsStatus.
        assertEquals(InstallationStatus.DEFFERED.getProtocolErrorCode(), descriptor.getDsStatus());
    }

    @Test
    public void packageDueNowStartsTheInstallerService() throws Exception {
        announce("now.pcg", 0);

        packageManager.install("now.pcg", false);

        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // This is the intent the install test's runStartedService consumes: it targets the
        // installer service, carries ACTION_INSTALL and names the package in EXTRA_PACKAGE_NAME.
        assertEquals(PackageInstallerService.class.getName(), started.getComponent().getClassName());
        assertEquals(DefaultSotiPackageManager.ACTION_INSTALL, started.getAction());
        assertEquals("now.pcg", started.getStringExtra(DefaultSotiPackageManager.EXTRA_PACKAGE_NAME));
    }
}
