package net.quaritor.mobicontrol.appcontrol.application;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.io.File;

/**
 * Talks to the system "package" service through its binder interface and turns its asynchronous
 * callbacks into blocking calls.
 */
public class GenericPackageManagerAdapter implements PackageManagerAdapter {

    private final IPackageManager packageManager;

    public GenericPackageManagerAdapter() {
        packageManager = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
    }

    @Override
    public int installApplication(final String fileNameAndPath) throws RemoteException, InterruptedException {
        // Defaults to internal storage.
        return installApplication(fileNameAndPath, InstallFlags.INSTALL_INTERNAL);
    }

    @Override
    public int installApplication(final String fileNameAndPath, final InstallFlags flags) throws RemoteException, InterruptedException {

        PackageInstallObserver installObserver = new PackageInstallObserver();
        Uri uri = Uri.fromFile(new File(fileNameAndPath));

        // INSTALL_REPLACE_EXISTING is always added to the caller's flags, so an already installed
        // package is replaced.
        packageManager.installPackage(uri, installObserver, flags.getFlag() | InstallFlags.INSTALL_REPLACE_EXISTING.getFlag(), null);

        // The loop re-checks hasResult under the monitor. A callback that arrives before wait(),
        // or a spurious wakeup, therefore neither hangs nor returns early. There is no timeout:
        // the call blocks until the service answers or the thread is interrupted.
        synchronized (installObserver) {
            while (!installObserver.hasResult()) {
                installObserver.wait();
            }
        }

        return installObserver.getOperationResult();
    }

    @Override
    public int uninstallApplication(final String applicationId) throws RemoteException, InterruptedException {
        // Flags 0 request the default delete behaviour.
        return uninstallApplication(applicationId, 0);
    }

    @Override
    public int uninstallApplication(final String applicationId, final int flags) throws RemoteException, InterruptedException {

        PackageDeleteObserver deletePackageObserver = new PackageDeleteObserver();
        packageManager.deletePackage(applicationId, deletePackageObserver, flags);

        synchronized (deletePackageObserver) {
            while (!deletePackageObserver.hasResult()) {
                deletePackageObserver.wait();
            }
        }

        return deletePackageObserver.getOperationResult();
    }

    @Override
    public boolean getIsApplicationEnabled(final String packageName) throws RemoteException {
        ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
        return appInfo.enabled;
    }
}
