package net.quaritor.mobicontrol.webclips;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.agent.AgentFeature;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;

/**
 * Runs the web clip processor on the feature messages: "apply" applies, "wipe" wipes. "rollback"
 * (admin mode) is ignored: the wipe drops the stored clips, which the next "apply" needs.
 */
@SubscribeTo(destinations = "net.quaritor.mobicontrol.feature")
public class WebClipFeatureListener implements MessageListener {

    private final WebClipProcessor processor;

    @Inject
    public WebClipFeatureListener(final WebClipProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void receive(final Message message) throws MessageListenerException {
        try {
            if (message.isSameAction("apply")) {
                processor.apply();
            } else if (message.isSameAction("wipe")) {
                processor.wipe();
            }
        } catch (FeatureProcessorException e) {
            AgentFeature.reportFeatureError(e.getFeature(), e.getMessage());
            throw new MessageListenerException(e);
        }
    }
}
