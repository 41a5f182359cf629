package net.quaritor.mobicontrol.hardware;

/**
 * Facts about the device's mobile network.
 */
public interface TelephonyInfo {

    boolean isInRoaming();
}
