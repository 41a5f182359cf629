/*
 * Handles the result broadcast that PackageInstaller sends for the PendingIntents of
 * GenericApplicationManager. When the installer needs the user to confirm, it starts the attached
 * confirmation activity. Any other status, success or failure, is only logged, and nothing is
 * retried.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * Receives the status of install and uninstall requests of GenericApplicationManager. When Android
 * needs the user to confirm, its confirmation screen is started.
 */
public class PackageInstallStatusReceiver extends BroadcastReceiver {

    private static final String TAG = "appcontrol";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A missing status extra counts as STATUS_FAILURE.
        final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        final String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            final Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without an attached confirmation intent nothing is started or logged.
            if (confirm != null) {
                // Required because a receiver's context is not an activity and cannot start one in
                // an existing task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
        } else {
            Log.i(TAG, String.format("[PackageInstallStatusReceiver] package %s status %d %s", packageName, status,
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
        }
    }
}
