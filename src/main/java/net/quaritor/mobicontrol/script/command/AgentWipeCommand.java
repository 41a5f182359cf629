package net.quaritor.mobicontrol.script.command;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageBusException;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

/**
 * Script command "__agentwipe": the administrator unenrolls the device. Marks the device as
 * unenrolled by the administrator (the enrollment screen tells the user once) and asks the service
 * to send device info and unenroll. The mark is kept in the "_private" section, which the
 * configuration reset preserves.
 */
public class AgentWipeCommand implements ScriptCommand {
    public static final String NAME = "__agentwipe";
    public static final StorageKey UNENROLLED_BY_ADMIN = StorageKey.forSectionAndKey("_private", "UnenrolledByAdmin");

    private final SettingsStorage settingsStorage;
    private final MessageBus messageBus;
    private final Logger logger;

    @Inject
    AgentWipeCommand(final SettingsStorage settingsStorage, final MessageBus messageBus, final Logger logger) {
        this.settingsStorage = settingsStorage;
        this.messageBus = messageBus;
        this.logger = logger;
    }

    @Override
    public CommandResult execute(final String[] args) {
        settingsStorage.setValue(UNENROLLED_BY_ADMIN, StorageValue.fromBoolean(true));
        try {
            messageBus.sendMessage(ServiceCommand.SEND_DEVICE_INFO_AND_UNENROLL.asMessage());
            return CommandResult.OK;
        } catch (MessageBusException e) {
            logger.error("[AgentWipeCommand][execute] failed to request unenrollment", e);
            return CommandResult.FAILED;
        }
    }
}
