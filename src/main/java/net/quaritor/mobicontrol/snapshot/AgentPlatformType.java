/*
 * Adds the injected @OsType number to a snapshot under OSType. Because isNeededForPartialSnapshot
 * returns false, GenericSnapshot includes it only in full snapshots. The package-private
 * constructor is reached through Guice's @Inject.
 */
package net.quaritor.mobicontrol.snapshot;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.platform.OsType;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * Snapshot item "OSType": the agent platform type.
 */
public class AgentPlatformType implements SnapshotItem {
    public static final String NAME = "OSType";

    private final int osType;

    @Inject
    AgentPlatformType(@OsType final int osType) {
        this.osType = osType;
    }

    @Override
    public void add(final KeyValueString snapshot) {
        snapshot.addInt(NAME, osType);
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        return false;
    }
}
