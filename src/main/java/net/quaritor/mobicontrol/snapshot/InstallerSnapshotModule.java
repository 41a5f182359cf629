/*
 * Guice module for the Installer. After the base configuration, it fixes the OS type and method id
 * integers, makes EnterpriseSnapshot the single Snapshot instance, and adds six items to the
 * snapshot item map.
 */
package net.quaritor.mobicontrol.snapshot;

import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;

import net.quaritor.mobicontrol.identification.DeviceSerialNumber;
import net.quaritor.mobicontrol.module.Id;
import net.quaritor.mobicontrol.platform.MethodId;
import net.quaritor.mobicontrol.platform.OsType;

/**
 * Snapshot module for the Installer
 */
@Id("snapshot")
public class InstallerSnapshotModule extends BaseSnapshotModule {

    @Override
    protected void configure() {
        super.configure();
        bind(Integer.class).annotatedWith(OsType.class).toInstance(800);
        // The MethodId value is injected into DeviceSpecInfo, which reports it under "Method" in
        // the Info entry.
        bind(Integer.class).annotatedWith(MethodId.class).toInstance(95);
        bind(Snapshot.class).to(EnterpriseSnapshot.class).in(Singleton.class);
    }

    @Override
    protected void configureSnapshotItems(final MapBinder<String, SnapshotItem> mapBinder) {
        // Items from the base module are added first. Reusing one of the base module's keys here
        // would make Guice's MapBinder reject the duplicate.
        super.configureSnapshotItems(mapBinder);
        mapBinder.addBinding("Build").to(BuildNumber.class);
        mapBinder.addBinding("Version").to(AgentVersion.class);
        mapBinder.addBinding("SecurityStatus").to(InstallerSecurityStatus.class);
        mapBinder.addBinding("Info").to(DeviceSpecInfo.class);
        mapBinder.addBinding("OSType").to(AgentPlatformType.class);
        mapBinder.addBinding("SerialNumber").to(DeviceSerialNumber.class);
    }
}
