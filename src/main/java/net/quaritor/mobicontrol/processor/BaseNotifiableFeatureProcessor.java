package net.quaritor.mobicontrol.processor;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.agent.AgentFeature;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;

/**
 * A feature processor that hears the feature destination: "apply" applies, "rollback" (admin
 * mode) and "wipe" remove the feature. A failure is reported to the server as a feature error.
 */
@SubscribeTo(destinations = "net.quaritor.mobicontrol.feature")
public abstract class BaseNotifiableFeatureProcessor extends BaseAdminFeatureProcessor {

    protected BaseNotifiableFeatureProcessor(final AdminContext adminContext) {
        super(adminContext);
    }

    @Override
    public void receive(final Message message) throws MessageListenerException {
        if (!message.isSameDestination(FEATURE_DESTINATION)) {
            return;
        }
        try {
            if (message.isSameAction(APPLY)) {
                apply();
            } else if (message.isSameAction(ROLLBACK) || message.isSameAction(WIPE)) {
                wipe();
            }
        } catch (FeatureProcessorException e) {
            AgentFeature.reportFeatureError(e.getFeature(), e.getMessage());
            throw new MessageListenerException(e);
        }
    }
}
