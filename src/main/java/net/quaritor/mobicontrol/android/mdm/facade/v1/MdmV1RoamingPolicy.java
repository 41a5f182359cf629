/*
 * Adapts the RoamingPolicy facade to the Samsung roaming policy of the same simple name. The data,
 * sync and push setters and queries are forwarded one to one, and the class keeps no state of its
 * own.
 */
package net.quaritor.mobicontrol.android.mdm.facade.v1;

import net.quaritor.mobicontrol.android.mdm.facade.RoamingPolicy;

/**
 * Facade over the Samsung roaming policy.
 */
class MdmV1RoamingPolicy implements RoamingPolicy {

    /**
     * Written with its full name because the facade interface this class implements is also called
     * RoamingPolicy.
     */
    private final android.app.enterprise.RoamingPolicy policy;

    MdmV1RoamingPolicy(final android.app.enterprise.RoamingPolicy policy) {
        this.policy = policy;
    }

    @Override
    public void setRoamingData(final boolean enabled) {
        policy.setRoamingData(enabled);
    }

    @Override
    public boolean isRoamingDataEnabled() {
        return policy.isRoamingDataEnabled();
    }

    @Override
    public void setRoamingSync(final boolean enabled) {
        policy.setRoamingSync(enabled);
    }

    @Override
    public boolean isRoamingSyncEnabled() {
        return policy.isRoamingSyncEnabled();
    }

    @Override
    public void setRoamingPush(final boolean enabled) {
        policy.setRoamingPush(enabled);
    }

    @Override
    public boolean isRoamingPushEnabled() {
        return policy.isRoamingPushEnabled();
    }
}
