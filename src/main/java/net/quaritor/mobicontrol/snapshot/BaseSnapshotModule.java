/*
 * Registers seven common snapshot items into a map multibinder qualified by @SnapshotItems, each
 * under its item's NAME. Subclasses override configureSnapshotItems to add their own items and
 * must call the super method to keep these seven.
 */
package net.quaritor.mobicontrol.snapshot;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

/**
 * Binds the snapshot items common to all agents under {@link SnapshotItems} (key = item name).
 */
public abstract class BaseSnapshotModule extends AbstractModule {

    @Override
    protected void configure() {
        // By default Guice rejects two MapBinder bindings with the same key, so a subclass item
        // needs a NAME that is not used here.
        configureSnapshotItems(MapBinder.newMapBinder(binder(), String.class, SnapshotItem.class, SnapshotItems.class));
    }

    protected void configureSnapshotItems(final MapBinder<String, SnapshotItem> mapBinder) {
        mapBinder.addBinding(AuthenticationInfo.NAME).to(AuthenticationInfo.class);
        mapBinder.addBinding(DeviceClass.NAME).to(DeviceClass.class);
        mapBinder.addBinding(DeviceName.NAME).to(DeviceName.class);
        mapBinder.addBinding(SnapshotName.NAME).to(SnapshotName.class);
        mapBinder.addBinding(MessagingServiceId.NAME).to(MessagingServiceId.class);
        mapBinder.addBinding(SupportedApiItem.NAME).to(SupportedApiItem.class);
        mapBinder.addBinding(EncryptionStatus.NAME).to(EncryptionStatus.class);
    }
}
