/*
 * Decides whether the generic lockdown is in effect by asking the package manager which activity
 * would handle the home intent. If Android would show its chooser instead of one default home app,
 * the policy counts as not accepted. addPendingAction then shows a modal warning message through
 * the base class's startModalDialog. getAction returns the fixed action string for this checker.
 */
package net.quaritor.mobicontrol.lockdown;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.dialog.MessageBoxParams;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.modalactivity.ModalActivityManager;
import net.quaritor.mobicontrol.policy.ModalPolicyChecker;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Checks whether the generic lockdown policy has been accepted or not, and takes action based on the result.
 */
public class GeneralLockdownPolicyChecker extends ModalPolicyChecker {

    /**
     * Used only to resolve the home intent in getResolveInfo.
     */
    private final PackageManager packageManager;

    /**
     * Constructs a <code>GeneralLockdownPolicyChecker</code> using dependency injection.
     *
     * @param packageManager the package manager
     * @param modalActivityManager the modal activity manager
     * @param logger the logger
     */
    @Inject
    public GeneralLockdownPolicyChecker(final PackageManager packageManager, final ModalActivityManager modalActivityManager, final Logger logger) {
        super(modalActivityManager, logger);
        // A null package manager is rejected at construction time rather than failing later in
        // getResolveInfo.
        Assert.notNull(packageManager, "packageManager parameter can't be null.");
        this.packageManager = packageManager;
    }

    @Override
    public boolean isPolicyAccepted() {
        getLogger().debug("Checking if generic lockdown policy was accepted.");
        final ResolveInfo resolveInfo = getResolveInfo();
        // The result defaults to accepted. Only a resolved activity whose class name contains
        // "ResolverActivity" (the platform chooser, shown when no default home app is set) turns
        // it to false.
        boolean result = true;
        if (resolveInfo.activityInfo.name.contains("ResolverActivity")) {
            result = false;
        }
        getLogger().debug("Generic lockdown policy was " + (result ? "" : "not ") + "accepted.");
        return result;
    }

    /**
     * Package-private and marked for tests so a test can supply its own resolved activity.
     */
    @VisibleForTesting
    ResolveInfo getResolveInfo() {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // The intent is ACTION_MAIN with CATEGORY_HOME, the same one the system uses to find the
        // home screen; flags 0 applies no extra match filtering.
        return packageManager.resolveActivity(homeIntent, 0);
    }

    @Override
    public void addPendingAction(final Context context) {
        // The warning text comes from a string resource, and MessageBoxParams builds the intent
        // that the modal dialog is started with.
        MessageBoxParams params = new MessageBoxParams().withMessage(context.getString(R.string.str_lockdown_warning_message));
        startModalDialog(context, params.createIntent(context));
    }

    @Override
    public String getAction() {
        return "net.quaritor.mobicontrol.lockdown.CHECK";
    }

}
