package net.quaritor.mobicontrol.featurecontrol;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import net.quaritor.mobicontrol.feature.Feature;
import net.quaritor.mobicontrol.module.Id;

/**
 * Device feature control: the processor and the features of the device. A device without an MDM
 * has no controllable features; subclasses add the device's own.
 */
@Id("feature-control")
public class GenericFeatureControlModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(DeviceFeatureProcessor.class).in(Singleton.class);
        addFeatures(Multibinder.newSetBinder(binder(), Feature.class));
    }

    protected void addFeatures(final Multibinder<Feature> features) {
    }
}
