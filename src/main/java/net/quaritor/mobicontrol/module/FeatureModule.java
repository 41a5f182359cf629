package net.quaritor.mobicontrol.module;

import com.google.inject.AbstractModule;

/**
 * Base of the modules that bind one device feature.
 */
public abstract class FeatureModule extends AbstractModule {
}
