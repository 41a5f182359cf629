/*
 * Implements the uninstall script command. It takes the first argument as the package name,
 * removes its quotes and asks the application manager to uninstall it. A non-negative status maps
 * to OK and a negative one to FAILED.
 */
package net.quaritor.mobicontrol.appcontrol.command;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.util.StringUtils;

/**
 * Script command "uninstall &lt;package name&gt;": uninstalls an application.
 */
public class GenericUninstallCommand implements ScriptCommand {
    public static final String NAME = "uninstall";

    private final ApplicationManager applicationManager;
    private final Logger logger;

    @Inject
    public GenericUninstallCommand(final ApplicationManager applicationManager, final Logger logger) {
        this.applicationManager = applicationManager;
        this.logger = logger;
    }

    @Override
    public CommandResult execute(final String[] arguments) {
        // With no arguments nothing is uninstalled and the command fails at once; any arguments
        // after the first are ignored.
        if (arguments.length < 1) {
            logger.error("app name for uninstall hasn't been recognized");
            return CommandResult.FAILED;
        }
        final String packageName = StringUtils.removeQuotes(arguments[0]);
        logger.debug("[GenericUninstallCommand][execute] packageName=%s", packageName);
        // Example: a status of 0 yields OK, while -1 yields FAILED.
        return applicationManager.uninstallApplication(packageName) >= 0 ? CommandResult.OK : CommandResult.FAILED;
    }
}
