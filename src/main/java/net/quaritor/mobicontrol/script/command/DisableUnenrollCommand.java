/*
 * Sets or clears the stored flag that blocks unenrolling. The flag is a boolean under
 * Device/UnenrollBlocked, and it is written on every call that has at least one argument.
 */
package net.quaritor.mobicontrol.script.command;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.StringUtils;

/**
 * Script command "__disableunenroll 1|0": 1 blocks the user from unenrolling outside admin mode,
 * any other value allows it again.
 */
public class DisableUnenrollCommand implements ScriptCommand {
    public static final String NAME = "__disableunenroll";
    public static final StorageKey IS_UNENROLL_BLOCKED = StorageKey.forSectionAndKey("Device", "UnenrollBlocked");

    private final SettingsStorage settingsStorage;
    private final Logger logger;

    @Inject
    DisableUnenrollCommand(final SettingsStorage settingsStorage, final Logger logger) {
        this.settingsStorage = settingsStorage;
        this.logger = logger;
    }

    @Override
    public CommandResult execute(final String[] args) {
        // A bare "__disableunenroll" with no argument fails without changing the stored value.
        if (args.length < 1) {
            logger.error("[DisableUnenrollCommand][execute] 0 or 1 expected");
            return CommandResult.FAILED;
        }
        // ScriptParser keeps quotes, so they are stripped first. Both 1 and "1" block. Any other
        // value, such as 0, true or 01, allows unenrolling. Extra arguments are ignored.
        final boolean blocked = "1".equals(StringUtils.removeQuotes(args[0]));
        settingsStorage.setValue(IS_UNENROLL_BLOCKED, StorageValue.fromBoolean(blocked));
        return CommandResult.OK;
    }
}
