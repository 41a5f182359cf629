/*
 * Thin wrapper over an ActivityManager resolved once from the context. One method asks the system
 * to clear a package's user data; the other checks whether a process named after the package is
 * running.
 */
package net.quaritor.mobicontrol.appcontrol.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.os.RemoteException;

import com.google.inject.Inject;

import java.util.List;

/**
 * Application data and process state through the activity manager.
 */
public class ActivityManagerAdapter {

    private final ActivityManager activityManager;

    @Inject
    public ActivityManagerAdapter(final Context context) {
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Clears the data of the package; the call needs the platform's CLEAR_APP_USER_DATA permission.
     */
    public boolean wipeApplicationData(final String packageName) {
        // The boolean says only whether the clear request was accepted. The observer ignores the
        // completion callback, so the final outcome is not reported.
        return activityManager.clearApplicationUserData(packageName, new IPackageDataObserver.Stub() {
            @Override
            public void onRemoveCompleted(final String name, final boolean succeeded) throws RemoteException {
            }
        });
    }

    public boolean getApplicationIsRunning(final String packageName) {
        final List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (final ActivityManager.RunningAppProcessInfo process : processes) {
                // Compares process names, not package lists. A package whose only running process
                // has another name, such as "com.example:remote", counts as not running.
                if (packageName.equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
