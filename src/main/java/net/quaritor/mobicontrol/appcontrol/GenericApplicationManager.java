/*
 * Manages applications without vendor MDM rights, using the platform PackageInstaller.
 * installApplication streams an APK into a new session and commits it, updateApplication reuses
 * that path, and uninstallApplication asks the installer directly. Both hand the installer a
 * PendingIntent aimed at PackageInstallStatusReceiver, which learns the outcome later, so a return
 * of 0 only means the request was handed over. Wiping data and locking install or uninstall report
 * false or do nothing.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.quaritor.mobicontrol.logging.Logger;

import org.apache.commons.net.io.Util;

/**
 * Application manager of a generic device: installs and uninstalls through the package installer
 * Android offers every app. Android asks the user to confirm (see PackageInstallStatusReceiver).
 */
public class GenericApplicationManager extends BaseApplicationManager {

    /**
     * Name of the single APK written into each install session.
     */
    private static final String APK_NAME = "base.apk";

    @Inject
    public GenericApplicationManager(final Context context, final Logger logger) {
        super(context, logger);
    }

    @Override
    protected ApplicationInfo createApplicationInfo(final PackageInfo packageInfo) {
        // The running state comes from the base class and the enabled flag from the package's own
        // ApplicationInfo, which must not be null here.
        return new ApplicationInfo(getAndroidPackageManager(), packageInfo,
                isApplicationRunning(packageInfo.packageName), packageInfo.applicationInfo.enabled);
    }

    /**
     * Writes the APK into an installer session and commits it; 0 once committed, -1 on failure.
     */
    @Override
    public int installApplication(final String pathToApk, final StorageType storageType) {
        final PackageInstaller installer = getAndroidPackageManager().getPackageInstaller();
        final PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Internal memory keeps the default install location; only SD_CARD asks for the external
        // preference.
        if (storageType.isSdCard()) {
            params.setInstallLocation(PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL);
        }
        try {
            // The session id is reused as the request code of the status PendingIntent, so
            // separate installs get separate intents.
            final int sessionId = installer.createSession(params);
            final PackageInstaller.Session session = installer.openSession(sessionId);
            try {
                final File apk = new File(pathToApk);
                // The declared length tells the installer how many bytes to expect. The streams
                // must be closed before commit, which is why commit comes after this block.
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite(APK_NAME, 0, apk.length())) {
                    Util.copyStream(in, out);
                    // Flushes the written bytes to storage before the stream closes.
                    session.fsync(out);
                }
                session.commit(createStatusReceiver(sessionId));
            } catch (IOException | RuntimeException e) {
                session.abandon();
                throw e;
            } finally {
                // Releases this handle whether commit or abandon ran; closing does not cancel a
                // committed install.
                session.close();
            }
            getLogger().info("[GenericApplicationManager][installApplication] %s committed in session %d", pathToApk, sessionId);
            // Committed, not yet installed: the actual result arrives later at
            // PackageInstallStatusReceiver.
            return 0;
        } catch (IOException | RuntimeException e) {
            // Also covers failures of createSession and openSession, and a missing or unreadable
            // APK file.
            getLogger().error("[GenericApplicationManager][installApplication] failed to install " + pathToApk, e);
            return -1;
        }
    }

    /**
     * Always targets internal memory, whatever the location of the installed copy.
     */
    @Override
    public int updateApplication(final String pathToApk) {
        // A full install session replaces the installed package of the same name.
        return installApplication(pathToApk, StorageType.INTERNAL_MEMORY);
    }

    @Override
    public int uninstallApplication(final String packageName) {
        try {
            // Every uninstall uses request code 0. With FLAG_UPDATE_CURRENT, a new request
            // therefore updates the same PendingIntent rather than creating another.
            getAndroidPackageManager().getPackageInstaller().uninstall(packageName, createStatusReceiver(0));
            getLogger().info("[GenericApplicationManager][uninstallApplication] uninstall of %s requested", packageName);
            return 0;
        } catch (RuntimeException e) {
            getLogger().error("[GenericApplicationManager][uninstallApplication] failed to uninstall " + packageName, e);
            return -1;
        }
    }

    /**
     * A generic app cannot clear the data of another app.
     */
    @Override
    public boolean wipeApplicationData(final String packageName) {
        getLogger().warn("[GenericApplicationManager][wipeApplicationData] not supported on this device");
        return false;
    }

    @Override
    public boolean removeManagedInfoForApplication(final String packageName) {
        return false;
    }

    /**
     * Nothing restricts uninstallation on a generic device.
     */
    @Override
    public boolean isApplicationUninstallEnabled(final String packageName) {
        return true;
    }

    // Installation and uninstallation cannot be locked on a generic device: nothing to do.
    @Override
    public void enableApplicationInstallation(final String packageName) {
    }

    @Override
    public void disableApplicationInstallation(final String packageName) {
    }

    @Override
    public void enableApplicationUninstallation(final String packageName) {
    }

    @Override
    public void disableApplicationUninstallation(final String packageName) {
    }

    /**
     * FLAG_MUTABLE lets the installer add its status extras to the intent. FLAG_UPDATE_CURRENT
     * reuses an existing PendingIntent with the same request code and replaces its extras.
     */
    private IntentSender createStatusReceiver(final int requestCode) {
        final Intent intent = new Intent(getContext(), PackageInstallStatusReceiver.class);
        return PendingIntent.getBroadcast(getContext(), requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender();
    }
}
