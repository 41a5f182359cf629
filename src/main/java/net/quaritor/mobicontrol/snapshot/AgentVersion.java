/*
 * Adds the agent's major and minor version constants, joined by a dot, as a string under Version.
 * It returns false for partial snapshots, so GenericSnapshot sends it only in full ones.
 */
package net.quaritor.mobicontrol.snapshot;

import com.google.inject.Inject;

import net.quaritor.SotiVersion;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * Snapshot item "Version": the agent version as major.minor.
 */
public class AgentVersion implements SnapshotItem {
    public static final String NAME = "Version";

    @Inject
    AgentVersion() {
    }

    @Override
    public void add(final KeyValueString snapshot) {
        snapshot.addString(NAME, SotiVersion.AGENT_MAJOR_VERSION + "." + SotiVersion.AGENT_MINOR_VERSION);
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        return false;
    }
}
