package net.quaritor.mobicontrol.processor;

import net.quaritor.mobicontrol.agent.AgentFeature;

/**
 * Thrown when a feature cannot be applied or wiped; carries the feature it failed for.
 */
public class FeatureProcessorException extends Exception {
    private final AgentFeature feature;

    public FeatureProcessorException(AgentFeature feature, String message) {
        super(message);
        this.feature = feature;
    }

    public FeatureProcessorException(AgentFeature feature, String message, Throwable cause) {
        super(message, cause);
        this.feature = feature;
    }

    public AgentFeature getFeature() {
        return feature;
    }
}
