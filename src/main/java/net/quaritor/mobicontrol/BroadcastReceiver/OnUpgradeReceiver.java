/*
 * Handles package-change broadcasts whose data names a package. When the agent's own package is
 * replaced, it may open the splash screen and, for an agent with no MDM (Mdm.NONE), adds a device
 * admin notification. When a package whose name starts with com.nitrodesk is added, it sends a
 * touchdown-read message on the bus. Separately, every added package other than
 * com.android.settings produces an asynchronous PACKAGE_INSTALLED message carrying the package
 * name. Any exception is logged and not rethrown.
 */
package net.quaritor.mobicontrol.BroadcastReceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.CUiBroadcastReceiver;
import net.quaritor.mobicontrol.admin.DeviceAdminNotificationManager;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.appcontrol.command.MdmInstallCommand;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.ui.SplashActivity;

public class OnUpgradeReceiver extends CUiBroadcastReceiver {

    @Inject
    private SettingsStorage settingsStorage;
    @Inject
    private Logger logger;
    @Inject
    private AgentConfigurationManager agentConfigurationManager;
    @Inject
    private DeviceAdminNotificationManager deviceAdminNotificationManager;
    @Inject
    private MessageBus messageBus;

    /**
     * A plain prefix test, so any package under that namespace matches.
     */
    private static boolean isNitrodeskPackage(final String packageName) {
        return packageName.startsWith("com.nitrodesk");
    }

    private static boolean isNitrodeskInstalled(final String action, final String packageName) {
        return isNitrodeskPackage(packageName) && Intent.ACTION_PACKAGE_ADDED.equals(action);
    }

    /**
     * True only for a replace of this app's own package, which is what happens when the agent is
     * upgraded in place.
     */
    private static boolean isSelfUpdated(final Context context, final String action, final String packageName) {
        return context.getPackageName().equals(packageName) && Intent.ACTION_PACKAGE_REPLACED.equals(action);
    }

    /**
     * NEW_TASK is needed because a receiver context is not an activity; NO_HISTORY keeps the
     * splash out of the back stack.
     */
    private static void startSplashActivity(final Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // The extra agentUpgraded=1 lets the splash screen tell that it was opened by an upgrade.
        intent.putExtra("agentUpgraded", 1);
        context.startActivity(intent);
    }

    @Override
    public void onProcess(final Context context, final Intent intent) {
        // Injection must come first because the logger is used straight after.
        BaseApplication.getInjector().injectMembers(this);

        try {
            final String action = intent.getAction();
            logger.debug("[OnUpgradeReceiver][onReceive] Got intent: %s", intent);

            if (intent.getData() != null) {
                // For a package URI such as package:com.example.app, the scheme-specific part is
                // the bare package name.
                final String updatedPackage = intent.getData().getSchemeSpecificPart();
                logger.debug("[OnUpgradeReceiver][onReceive] updatedPackage=%s", updatedPackage);
                // Self-update and nitrodesk install are exclusive branches, but the
                // installed-package message below is tested on its own, so a nitrodesk install
                // also gets one.
                if (isSelfUpdated(context, action, updatedPackage)) {
                    logger.debug("[OnUpgradeReceiver][onReceive] self update");
                    showUiIfRequired(context);
                    ApiConfiguration apiConfiguration = agentConfigurationManager.getActive();
                    if (apiConfiguration.getMdm() == Mdm.NONE) {
                        Log.d("soti", "[OnUpgradeReceiver][onReceive] Generic agent: adding DeviceAdmin pending action");
                        deviceAdminNotificationManager.addNotification();
                    }
                } else if (isNitrodeskInstalled(action, updatedPackage)) {
                    messageBus.sendMessage("net.quaritor.mobicontrol.touchdown.read");
                }
                // The settings package is compared without regard to case, and a null name never
                // sends the message.
                if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && (updatedPackage != null) && !updatedPackage.equalsIgnoreCase(
                        "com.android.settings")) {
                    sendPackageInstalledNotification(updatedPackage);
                }
            }
        } catch (Exception ex) {
            // The exception is logged and swallowed, so a failure here does not reach the base
            // receiver.
            logger.error("[OnUpgradeReceiver][onReceive] OnUpgradeReceiver.onReceive", ex);
        }
    }

    private void showUiIfRequired(Context context) {
        // When the key is absent the default false applies, so the splash opens only if an install
        // command stored the flag.
        final boolean displayUI = settingsStorage.getValue(MdmInstallCommand.IN_FOREGROUND_KEY)
                .getBoolean(false);
        logger.debug("[OnUpgradeReceiver][showUiIfRequired] displayUI=%s", displayUI);
        if (displayUI) {
            // The key is deleted before launching, so the splash opens once per stored flag and
            // not on later upgrades.
            settingsStorage.deleteKey(MdmInstallCommand.IN_FOREGROUND_KEY);
            logger.debug("[OnUpgradeReceiver][showUiIfRequired] starting Splash activity...");
            startSplashActivity(context);
        }
    }

    private void sendPackageInstalledNotification(final String updatedPackage) {
        final Bundle notificationBundle = new Bundle();
        notificationBundle.putString("package", updatedPackage);
        // The message has a null second argument and the package name in its bundle under the key
        // package.
        final Message packageInstalledMessage = new Message("net.quaritor.mobicontrol.PACKAGE_INSTALLED", null, notificationBundle);
        messageBus.sendMessageAsync(packageInstalledMessage);
    }
}
