/*
 * Installs, uninstalls and queries packages for the current user by calling the platform package
 * service through its binder interface. The service finishes install and uninstall asynchronously,
 * so each call hands over an observer and then blocks the calling thread on that observer's
 * monitor until a callback records a result. The call then returns the status code the service
 * reported. Install writes the APK into a package installer session and commits it with an
 * IntentSender whose callback feeds the observer, keeping the same blocking and result contract as
 * uninstall.
 */
package net.quaritor.mobicontrol.appcontrol.application;

import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.io.Util;

public class GenericPackageManagerAdapter implements PackageManagerAdapter {

    private final IPackageManager packageManager;

    public GenericPackageManagerAdapter() {
        // The binder is looked up once, at construction, under the service name "package" and is
        // reused by every call.
        packageManager = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
    }

    @Override
    public int installApplication(final String fileNameAndPath) throws RemoteException, InterruptedException {
        // Plain installs target internal storage. The two-argument form also ORs in
        // replace-existing, so installing a package that is already present updates it.
        return installApplication(fileNameAndPath, InstallFlags.INSTALL_INTERNAL);
    }

    @Override
    public int installApplication(final String fileNameAndPath, final InstallFlags flags) throws RemoteException, InterruptedException {

        PackageInstallObserver installObserver = new PackageInstallObserver();
        Uri uri = Uri.fromFile(new File(fileNameAndPath));

        installPackage(uri, installObserver, flags.getFlag() | InstallFlags.INSTALL_REPLACE_EXISTING.getFlag());

        // The loop rechecks hasResult under the observer's monitor. The observer notifies while
        // holding that same monitor, so a result that arrives between the check and wait() is not
        // lost, and a spurious wakeup just waits again. An interrupt ends the wait with
        // InterruptedException.
        synchronized (installObserver) {
            while (!installObserver.hasResult()) {
                installObserver.wait();
            }
        }

        return installObserver.getOperationResult();
    }

    @Override
    public int uninstallApplication(final String applicationId) throws RemoteException, InterruptedException {
        return uninstallApplication(applicationId, 0);
    }

    @Override
    public int uninstallApplication(final String applicationId, final int flags) throws RemoteException, InterruptedException {

        PackageDeleteObserver deletePackageObserver = new PackageDeleteObserver();
        // VERSION_CODE_HIGHEST targets whatever version is installed, and the deletion applies to
        // the calling user only.
        packageManager.deletePackageAsUser(applicationId, PackageManager.VERSION_CODE_HIGHEST, deletePackageObserver, UserHandle.myUserId(), flags);

        synchronized (deletePackageObserver) {
            while (!deletePackageObserver.hasResult()) {
                deletePackageObserver.wait();
            }
        }

        return deletePackageObserver.getOperationResult();
    }

    @Override
    public boolean getIsApplicationEnabled(final String packageName) throws RemoteException {
        ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0, UserHandle.myUserId());
        // A missing package, which gives null info, reports false instead of throwing.
        return appInfo != null && appInfo.enabled;
    }

    // SDK 35 has no IPackageManager.installPackage: the APK goes through a package installer session of the
    // same service, and the session's legacy status code reaches the observer as before.
    private void installPackage(final Uri uri, final PackageInstallObserver observer, final int flags) throws RemoteException {
        PackageInstaller installer = new PackageInstaller(packageManager.getPackageInstaller(), null, null, UserHandle.myUserId());
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The caller's flags are merged into the session's own install flags, so replace-existing
        // and the storage flag travel with the session.
        params.installFlags |= flags;
        try {
            PackageInstaller.Session session = installer.openSession(installer.createSession(params));
            File file = new File(uri.getPath());
            // The whole file is streamed into one split named base.apk, with its length declared
            // up front, and fsync persists the bytes before commit. On a copy failure the session
            // is abandoned and closed so no half-written session remains, and then the error
            // propagates.
            try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                Util.copyStream(in, out);
                session.fsync(out);
            } catch (IOException e) {
                session.abandon();
                session.close();
                throw e;
            }
            session.commit(new IntentSender((IIntentSender) new IIntentSender.Stub() {
                @Override
                public void send(int code, Intent intent, String resolvedType, IBinder whitelistToken,
                                 IIntentReceiver finishedReceiver, String requiredPermission, Bundle options) throws RemoteException {
                    // A missing legacy status defaults to -1. Handing the result to the observer
                    // is what releases the thread waiting in installApplication.
                    observer.packageInstalled(intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME),
                            intent.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS, -1));
                }
            }));
        } catch (IOException e) {
            // IOExceptions from creating, opening or writing the session surface as a
            // RemoteException that carries only the message, matching the method's declared
            // exception.
            throw new RemoteException(e.getMessage());
        }
    }
}
