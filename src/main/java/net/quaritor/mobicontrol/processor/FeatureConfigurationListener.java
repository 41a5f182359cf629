package net.quaritor.mobicontrol.processor;

import com.google.inject.Inject;

import java.util.concurrent.Executor;

import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.Senders;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;

/**
 * When the server's configuration has been stored, asks every feature processor to apply it,
 * unless the device is in admin mode (the features are rolled back there). As in user mode, a
 * failing feature does not keep the others from applying.
 */
@SubscribeTo(destinations = "net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY")
public class FeatureConfigurationListener implements MessageListener {
    private final MessageBus messageBus;
    private final AdminModeDirector adminModeDirector;
    private final Logger logger;
    private final Executor executor;

    @Inject
    public FeatureConfigurationListener(final MessageBus messageBus, final AdminModeDirector adminModeDirector,
                                        final Logger logger, final Executor executor) {
        this.messageBus = messageBus;
        this.adminModeDirector = adminModeDirector;
        this.logger = logger;
        this.executor = executor;
    }

    @Override
    public void receive(final Message message) {
        if (adminModeDirector.isAdminMode()) {
            logger.debug("[FeatureConfigurationListener] admin mode, configuration kept for user mode");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "apply"),
                        Senders.continueOnFailure());
            }
        });
    }
}
