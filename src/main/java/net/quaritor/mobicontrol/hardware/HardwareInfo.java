package net.quaritor.mobicontrol.hardware;

/**
 * Device identity and platform facts. DefaultHardwareInfo is the Android implementation.
 */
public interface HardwareInfo {
    /**
     * DefaultHardwareInfo returns the constant "Android".
     */
    String getPlatformName();

    /**
     * DefaultHardwareInfo returns Build.CPU_ABI, an ABI name such as "armeabi-v7a", rather than a
     * CPU model.
     */
    String getProcessorName();

    /**
     * As processor type does not have a consistent meaning on all platforms, this
     * method on Android will always return 0.
     * @return Zero, always.
     */
    int getProcessorType(); // There is no such thing as processor type in this implementation.

    /**
     * calculated device identifier
     */
    String getAndroidDeviceId();

    /**
     * Gets the International Mobile Equipment Identification (IMEI) on GSM networks
     * or the Mobile Equipment Identifier (MEID) on CDMA networks.
     *
     * @return the unique device ID or {@code ""} if this value is unset or unavailable
     */
    String getImei();

    /**
     * Gets the unique device identifier derived from the network MAC address.
     * <p>
     * Although MAC addresses are unique, it is possible to manipulate them leading to a different identifier
     *
     * @return the network MAC address or {@code ""} if this value is unset or unavailable
     */
    String getNetworkMacAddress();

    /**
     * get agent persistent identifier
     *
     * @return String identifier
     */
    String getAgentUniqueId();
}
