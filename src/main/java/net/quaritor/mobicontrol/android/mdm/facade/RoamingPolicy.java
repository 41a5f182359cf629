/*
 * Three setter and getter pairs, one each for roaming data, sync and push.
 */
package net.quaritor.mobicontrol.android.mdm.facade;

/**
 * Data, sync and push while roaming.
 */
public interface RoamingPolicy {

    void setRoamingData(boolean enabled);

    boolean isRoamingDataEnabled();

    void setRoamingSync(boolean enabled);

    boolean isRoamingSyncEnabled();

    void setRoamingPush(boolean enabled);

    boolean isRoamingPushEnabled();
}
