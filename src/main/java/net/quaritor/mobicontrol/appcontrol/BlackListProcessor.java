/*
 * Applies a blacklist by disabling launch and installation of each configured package, with macros
 * resolved, and reverses it on wipe. Both apply and wipe recompute the list from the current
 * settings, so wipe acts on the names configured when it runs, not on those applied earlier. The
 * settings package is left out of installation changes in both directions, compared ignoring case.
 */
package net.quaritor.mobicontrol.appcontrol;

import com.google.inject.Inject;

import java.util.Collection;

import net.quaritor.mobicontrol.logging.Logger;

public class BlackListProcessor extends BaseProgramControlProcessor {
    private static final String PACKAGE_NAME_SETTINGS = "com.android.settings";

    private final ApplicationManager applicationManager;

    @Inject
    public BlackListProcessor(final ApplicationManager applicationManager,
                              final ProgramControlSettings settings,
                              final Logger logger) {
        super(settings, logger);
        this.applicationManager = applicationManager;
    }

    @Override
    public void apply() {
        Collection<String> packageNames = getPackagesToBlacklist();

        for (String packageName : packageNames) {
            getLogger().debug("Disabling package %s", packageName);
            // Launch is disabled before installation for each name. An exception from the manager
            // ends the loop and leaves the later names untouched.
            applicationManager.disableApplicationLaunch(packageName);

            // installation of the settings app is never disabled.
            if (!packageName.equalsIgnoreCase(PACKAGE_NAME_SETTINGS)) {
                applicationManager.disableApplicationInstallation(packageName);
            }
        }
    }

    @Override
    public void wipe() {
        Collection<String> packageNames = getPackagesToBlacklist();

        for (String packageName : packageNames) {
            getLogger().debug("Enabling package %s", packageName);

            // installation of the settings app was never disabled.
            if (!packageName.equalsIgnoreCase(PACKAGE_NAME_SETTINGS)) {
                // Installation is re-enabled before launch, the reverse of the order apply uses.
                applicationManager.enableApplicationInstallation(packageName);
            }
            applicationManager.enableApplicationLaunch(packageName);
        }
    }
}
