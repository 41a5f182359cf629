/*
 * Declares a setter and a matching query for each switchable device feature, where true means the
 * feature is allowed. The Samsung feature-control modules bind an implementation per MDM version,
 * and LegacyDeviceControlFeature picks the right pair by its policy id.
 */
package net.quaritor.mobicontrol.featurecontrol;

/**
 * Switches device features (radios, camera, microphone, market, roaming) on and off through the
 * device's MDM.
 */
public interface DeviceFeatureManager {

    void setWiFiState(boolean enabled);

    void setBluetoothState(boolean enabled);

    void setCameraState(boolean enabled);

    void setMicrophoneState(boolean enabled);

    boolean isWiFiEnabled();

    boolean isBluetoothEnabled();

    boolean isCameraEnabled();

    boolean isMicrophoneEnabled();

    void setAndroidMarketState(boolean enabled);

    boolean isAndroidMarketEnabled();

    void setRoamingDataState(boolean enabled);

    void setRoamingSyncState(boolean enabled);

    void setRoamingPushState(boolean enabled);

    boolean isRoamingDataEnabled();

    boolean isRoamingSyncEnabled();

    boolean isRoamingPushEnabled();
}
