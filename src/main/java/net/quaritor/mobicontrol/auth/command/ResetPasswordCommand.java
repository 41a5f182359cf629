/*
 * Handles a script command that sets a new device password from its first argument and then locks
 * the screen. execute writes the cleaned argument to settings storage under PASSWORD_KEY, and
 * resetAuthPassword reads it back from there and passes it to the password policy manager. The
 * screen is locked after the reset attempt, whether it returned OK or FAILED.
 */
package net.quaritor.mobicontrol.auth.command;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.auth.PasswordPolicyManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.device.DeviceManager;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.StringUtils;

/**
 * Resets the device password and locks the screen afterwards.
 */
public class ResetPasswordCommand implements ScriptCommand {
    private final Logger logger;
    private final EventJournal journal;
    private final PasswordPolicyManager passwordPolicyManager;
    private final Context context;
    private final SettingsStorage storage;
    private final DeviceManager deviceManager;

    public static final String NAME = "resetpassword";
    /**
     * Settings key that links the two methods: execute writes the password under it and
     * resetAuthPassword reads it back.
     */
    @VisibleForTesting
    static final StorageKey PASSWORD_KEY = StorageKey.forSectionAndKey("Auth", "PW");

    @Inject
    ResetPasswordCommand(Context context, DeviceManager deviceManager, PasswordPolicyManager mgr, SettingsStorage storage, EventJournal journal, Logger logger) {
        this.context = context;
        this.deviceManager = deviceManager;
        this.passwordPolicyManager = mgr;
        this.storage = storage;
        this.journal = journal;
        this.logger = logger;
    }

    @Override
    public CommandResult execute(final String[] args) {
        // With no arguments the password is the empty string. Otherwise only the first argument is
        // used, and it is trimmed before its quotes are stripped, so any further arguments are
        // ignored.
        String newPassword = StringUtils.removeQuotes((args.length > 0) ? args[0].trim() : ""); // The password starts from the first parameter
        // The password is stored before the reset because resetAuthPassword reads it from storage
        // rather than taking it as a parameter. An empty password is stored too.
        storage.setValue(PASSWORD_KEY, StorageValue.fromString(newPassword));
        CommandResult result = resetAuthPassword();
        // This runs after the reset whatever its result, because resetAuthPassword catches its own
        // exceptions.
        deviceManager.lockScreen();
        return result;
    }

    /**
     * Records the localized reset message in both the log and the event journal, then applies the
     * stored password. It returns FAILED if no value is stored or if any step throws.
     */
    private CommandResult resetAuthPassword() {
        CommandResult result = CommandResult.OK;
        try {
            final String resetPwdDescMessage = context.getResources().getString(R.string.str_eventlog_action_reset_password);
            logger.info(resetPwdDescMessage);
            journal.infoEvent(resetPwdDescMessage);

            // The null default marks a missing value. An empty string is not null, so it still
            // goes to resetPassword.
            String sPassword = storage.getValue(PASSWORD_KEY).getString(null);
            if (sPassword != null) {
                passwordPolicyManager.resetPassword(sPassword);
                logger.info("Reset Password executed");
            }
            else {
                logger.error("resetAuthPassword() failed, new password could not be retrieved.");
                result=CommandResult.FAILED;
            }
        }
        catch(Exception e) {
            logger.error("resetAuthPassword() failed", e);
            result = CommandResult.FAILED;
        }
        return result;
    }
}
