/*
 * Adds the agent build number as an integer under Build; it is left out of partial snapshots
 * because isNeededForPartialSnapshot returns false.
 */
package net.quaritor.mobicontrol.snapshot;

import com.google.inject.Inject;

import net.quaritor.SotiVersion;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * Snapshot item "Build": the agent build number.
 */
public class BuildNumber implements SnapshotItem {
    public static final String NAME = "Build";

    @Inject
    BuildNumber() {
    }

    @Override
    public void add(final KeyValueString snapshot) {
        snapshot.addInt(NAME, SotiVersion.AGENT_BUILD_NUMBER);
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        return false;
    }
}
