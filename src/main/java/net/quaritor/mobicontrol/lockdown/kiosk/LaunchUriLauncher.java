/*
 * Starts an app from a launch-scheme target: a package/activity pair gets an explicit
 * MAIN/LAUNCHER intent, and a bare package gets its launch intent from the PackageManager.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import net.quaritor.mobicontrol.lockdown.exceptions.KioskException;

/**
 * "launch://package" or "launch://package/activity": starts the application.
 */
public class LaunchUriLauncher extends UriLauncher {
    private final PackageManager packageManager;

    protected LaunchUriLauncher(final Context context, final PackageManager packageManager) {
        super(context);
        this.packageManager = packageManager;
    }

    @Override
    boolean launch(final Uri commandUrl) throws KioskException {
        final String target = getTarget(commandUrl);
        final int slash = target.indexOf('/');
        Intent intent;
        // Because the test is slash > 0, a target that begins with a slash also goes to the
        // package lookup branch.
        if (slash > 0) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            final String packageName = target.substring(0, slash);
            String activity = target.substring(slash + 1);
            if (activity.startsWith(".")) {
                // A leading dot stands for the package name, so "com.a/.Main" becomes component
                // com.a/com.a.Main.
                activity = packageName + activity;
            }
            intent.setComponent(new ComponentName(packageName, activity));
        } else {
            intent = packageManager.getLaunchIntentForPackage(target);
        }
        if (intent == null) {
            // getLaunchIntentForPackage returns null when the package is missing or has no
            // launcher activity.
            throw new KioskException("No application to launch: " + target);
        }
        launchIntent(intent);
        return true;
    }
}
