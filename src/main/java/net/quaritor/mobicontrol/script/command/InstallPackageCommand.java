/*
 * Installs a downloaded package given its file name in the first script argument. The package
 * manager's integer result becomes the command result.
 */
package net.quaritor.mobicontrol.script.command;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.MobiControlException;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.packager.SotiPackageManager;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.util.StringUtils;

/**
 * Script command "installpackage &lt;package file&gt;", sent by the server once a package is
 * downloaded: installs it now or at its scheduled time.
 */
public class InstallPackageCommand implements ScriptCommand {
    public static final String NAME = "installpackage";

    private final SotiPackageManager packageManager;
    private final Logger logger;

    @Inject
    InstallPackageCommand(final SotiPackageManager packageManager, final Logger logger) {
        this.packageManager = packageManager;
        this.logger = logger;
    }

    @Override
    public CommandResult execute(final String[] args) {
        // With no argument, the command fails before the package manager is touched.
        if (args.length < 1) {
            logger.error("[InstallPackageCommand][execute] package name expected");
            return CommandResult.FAILED;
        }
        try {
            // Quotes are stripped, so a quoted name containing spaces arrives as one token. A
            // return of 0 maps to OK, and any other value maps to FAILED. Extra arguments are
            // ignored.
            return packageManager.install(StringUtils.removeQuotes(args[0]), false) == 0 ? CommandResult.OK : CommandResult.FAILED;
        } catch (MobiControlException e) {
            // Other runtime exceptions reach CommandExecutor, which also reports FAILED and
            // carries on with the next line.
            logger.error("[InstallPackageCommand][execute] install failed", e);
            return CommandResult.FAILED;
        }
    }
}
