// Stand-in for the Samsung enterprise SDK (a device part): keeps the state it is given.
package android.app.enterprise;

/**
 * Whether data, sync and push are allowed while roaming.
 */
public class RoamingPolicy {
    private boolean roamingData = true;
    private boolean roamingSync = true;
    private boolean roamingPush = true;

    RoamingPolicy() {
    }

    public void setRoamingData(final boolean enable) {
        roamingData = enable;
    }

    public boolean isRoamingDataEnabled() {
        return roamingData;
    }

    public void setRoamingSync(final boolean enable) {
        roamingSync = enable;
    }

    public boolean isRoamingSyncEnabled() {
        return roamingSync;
    }

    public void setRoamingPush(final boolean enable) {
        roamingPush = enable;
    }

    public boolean isRoamingPushEnabled() {
        return roamingPush;
    }
}
