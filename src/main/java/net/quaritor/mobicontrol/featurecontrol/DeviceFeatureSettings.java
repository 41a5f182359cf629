/*
 * A plain mutable holder of seven restriction flags, each with a getter and a setter; true means
 * the server wants the feature turned off. A new instance has every flag false, so every feature
 * counts as allowed until a flag is set. LegacyDeviceControlFeature reads it through
 * DeviceFeatureSettingsStorage and inverts a flag into the enabled state it applies.
 */
package net.quaritor.mobicontrol.featurecontrol;

/**
 * The device-feature restriction flags of the server's configuration.
 */
public class DeviceFeatureSettings {
    /**
     * There is no microphone flag. LegacyDeviceControlFeature falls through to its default for the
     * microphone policy, so settings never mark the microphone as disabled.
     */
    private boolean bluetoothDisabled;
    private boolean wifiDisabled;
    private boolean cameraDisabled;
    /**
     * Read for policy 3 in LegacyDeviceControlFeature; true makes apply switch the market off.
     */
    private boolean marketDisabled;
    private boolean roamingDataDisabled;
    private boolean roamingSyncDisabled;
    private boolean roamingPushDisabled;

    public boolean isBluetoothDisabled() {
        return bluetoothDisabled;
    }

    public void setBluetoothDisabled(final boolean bluetoothDisabled) {
        this.bluetoothDisabled = bluetoothDisabled;
    }

    public boolean isWifiDisabled() {
        return wifiDisabled;
    }

    public void setWifiDisabled(final boolean wifiDisabled) {
        this.wifiDisabled = wifiDisabled;
    }

    public boolean isCameraDisabled() {
        return cameraDisabled;
    }

    public void setCameraDisabled(final boolean cameraDisabled) {
        this.cameraDisabled = cameraDisabled;
    }

    public boolean isMarketDisabled() {
        return marketDisabled;
    }

    public void setMarketDisabled(final boolean marketDisabled) {
        this.marketDisabled = marketDisabled;
    }

    public boolean isRoamingDataDisabled() {
        return roamingDataDisabled;
    }

    public void setRoamingDataDisabled(final boolean roamingDataDisabled) {
        this.roamingDataDisabled = roamingDataDisabled;
    }

    public boolean isRoamingSyncDisabled() {
        return roamingSyncDisabled;
    }

    public void setRoamingSyncDisabled(final boolean roamingSyncDisabled) {
        this.roamingSyncDisabled = roamingSyncDisabled;
    }

    public boolean isRoamingPushDisabled() {
        return roamingPushDisabled;
    }

    public void setRoamingPushDisabled(final boolean roamingPushDisabled) {
        this.roamingPushDisabled = roamingPushDisabled;
    }
}
