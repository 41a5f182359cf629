/*
 * Whitelist variant of program control. It overrides the base processor's two hooks to block and
 * unblock a package by toggling its launch through ApplicationManager. The effect therefore
 * depends on that manager; the LG manager, for example, forwards both calls to the LG MDM.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Whitelist: blocks an application by disabling its launch and unblocks it by enabling it again.
 */
public class WhiteListProcessor extends BaseWhiteListProcessor {

    @Inject
    public WhiteListProcessor(final ProgramControlSettings settings, final Logger logger, final Context context,
                              final ApplicationManager applicationManager) {
        super(settings, logger, context, applicationManager);
    }

    @Override
    protected void blockApplication(final String packageName) {
        getLogger().debug("Disabling package %s", packageName);
        // Launch is disabled, not uninstalled, so unblockApplication can undo it with the matching
        // enable call.
        getApplicationManager().disableApplicationLaunch(packageName);
    }

    @Override
    protected void unblockApplication(final String packageName) {
        getLogger().debug("Enabling package %s", packageName);
        getApplicationManager().enableApplicationLaunch(packageName);
    }
}
