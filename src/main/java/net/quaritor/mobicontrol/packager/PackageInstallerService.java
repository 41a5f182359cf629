/*
 * IntentService that runs queued package installs and uninstalls on its worker thread, one intent
 * at a time. Each intent carries a PackageDescriptor and a file location as extras. The location
 * is resolved through MacroReplacer, and the intent action picks PackageInstaller or
 * PackageUninstaller from Guice providers, which then executes with the descriptor and the
 * resolved path. Dependencies are field-injected in onCreate because the system creates the
 * service through its no-argument constructor.
 */
package net.quaritor.mobicontrol.packager;

import android.app.IntentService;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Provider;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.macro.MacroReplacer;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;

/**
 * Runs the package installs and uninstalls {@link DefaultSotiPackageManager} starts, one at a
 * time on the service's worker thread.
 */
public class PackageInstallerService extends IntentService {

    /**
     * Providers, so each intent gets the instance Guice supplies at that moment rather than one
     * fixed when the service was created.
     */
    @Inject
    private Provider<PackageInstaller> packageInstaller;
    @Inject
    private Provider<PackageUninstaller> packageUninstaller;
    @Inject
    private MacroReplacer macroReplacer;
    @Inject
    private Logger logger;

    public PackageInstallerService() {
        super("PackageInstallerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come after super.onCreate and before any onHandleIntent, which relies on the
        // injected fields.
        BaseApplication.getInjector().injectMembers(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final PackageDescriptor descriptor = intent.getParcelableExtra(DefaultSotiPackageManager.EXTRA_PACKAGE_DESCRIPTOR);
        // the location may hold macros (the uninstall location is "%tmp%<name>")
        final String path = macroReplacer.process(intent.getStringExtra(DefaultSotiPackageManager.EXTRA_PACKAGE_LOCATION));
        final InstallationAction action;
        if (DefaultSotiPackageManager.ACTION_INSTALL.equals(intent.getAction())) {
            action = packageInstaller.get();
        } else if (DefaultSotiPackageManager.ACTION_UNINSTALL.equals(intent.getAction())) {
            action = packageUninstaller.get();
        } else {
            logger.error("[PackageInstallerService][onHandleIntent] unknown action %s", intent.getAction());
            return;
        }
        logger.debug("[PackageInstallerService][onHandleIntent] %s %s from %s", intent.getAction(), descriptor, path);
        action.execute(descriptor, path);
    }
}
