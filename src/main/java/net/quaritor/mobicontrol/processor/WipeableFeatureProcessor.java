package net.quaritor.mobicontrol.processor;

import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;

/**
 * A feature processor applied each time the server's configuration is ready, and on the feature
 * "apply" action; the feature "wipe" action wipes it.
 */
public abstract class WipeableFeatureProcessor implements FeatureProcessor, MessageListener {
    private static final String DEVICE_READY = "net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY";
    private static final String FEATURE_DESTINATION = "net.quaritor.mobicontrol.feature";

    @Override
    public void receive(final Message message) throws MessageListenerException {
        try {
            if (message.isSameDestination(DEVICE_READY)
                    || message.isSameDestination(FEATURE_DESTINATION) && message.isSameAction("apply")) {
                apply();
            } else if (message.isSameDestination(FEATURE_DESTINATION) && message.isSameAction("wipe")) {
                wipe();
            }
        } catch (FeatureProcessorException e) {
            throw new MessageListenerException(e);
        }
    }
}
