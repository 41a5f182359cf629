package net.quaritor.mobicontrol.processor;

/**
 * A feature of the server's configuration: applies the stored settings, or removes them.
 */
public interface FeatureProcessor {

    void apply() throws FeatureProcessorException;

    void wipe() throws FeatureProcessorException;
}
