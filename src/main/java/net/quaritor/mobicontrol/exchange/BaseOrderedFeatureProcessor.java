package net.quaritor.mobicontrol.exchange;

import net.quaritor.mobicontrol.processor.FeatureProcessor;

/**
 * A feature processor with a priority; processors with a lower priority run first.
 */
public abstract class BaseOrderedFeatureProcessor implements FeatureProcessor, Comparable<BaseOrderedFeatureProcessor> {

    public abstract int getPriority();

    @Override
    public int compareTo(final BaseOrderedFeatureProcessor other) {
        return getPriority() < other.getPriority() ? -1 : (getPriority() == other.getPriority() ? 0 : 1);
    }
}
