package net.quaritor.mobicontrol.featurecontrol;

/**
 * Thrown when the device refuses a device-feature policy.
 */
public class DeviceFeaturePolicyException extends Exception {

    public DeviceFeaturePolicyException(Throwable cause) {
        super(cause);
    }
}
