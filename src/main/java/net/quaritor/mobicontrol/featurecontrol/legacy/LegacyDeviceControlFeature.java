/*
 * Drives one device feature through DeviceFeatureManager; the feature is chosen by the policy id a
 * subclass passes in. apply reads the server's flags, derives the wanted enabled state, and calls
 * the manager's setter only when the current state differs. wipe re-enables the feature, and
 * isWipeNeeded reports whether the feature is currently off. The three switch statements must stay
 * in step: an id missing from the settings switch counts as never disabled, while an id missing
 * from the other two throws IllegalStateException.
 */
package net.quaritor.mobicontrol.featurecontrol.legacy;

import net.quaritor.mobicontrol.feature.BaseFeature;
import net.quaritor.mobicontrol.feature.FeatureException;
import net.quaritor.mobicontrol.featurecontrol.DeviceFeatureManager;
import net.quaritor.mobicontrol.featurecontrol.DeviceFeatureSettings;
import net.quaritor.mobicontrol.featurecontrol.DeviceFeatureSettingsStorage;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * A device feature switched through the {@link DeviceFeatureManager}, chosen by its policy id:
 * 1 camera, 2 microphone, 3 market, 4 Bluetooth, 5 Wi-Fi.
 */
public abstract class LegacyDeviceControlFeature extends BaseFeature {
    /**
     * These ids are compared only within this class. A subclass must pass one of these five, or
     * apply and isWipeNeeded throw IllegalStateException.
     */
    protected static final int POLICY_WIFI = 5;
    protected static final int POLICY_CAMERA = 1;
    protected static final int POLICY_MICROPHONE = 2;
    protected static final int POLICY_MARKET = 3;
    protected static final int POLICY_BLUETOOTH = 4;

    private final DeviceFeatureManager deviceFeatureManager;
    private final DeviceFeatureSettingsStorage deviceFeatureSettingsStorage;
    private final int policyId;
    private final Logger logger;

    protected LegacyDeviceControlFeature(final DeviceFeatureManager deviceFeatureManager,
                                         final DeviceFeatureSettingsStorage deviceFeatureSettingsStorage,
                                         final int policyId, final Logger logger) {
        this.deviceFeatureManager = deviceFeatureManager;
        this.deviceFeatureSettingsStorage = deviceFeatureSettingsStorage;
        this.policyId = policyId;
        this.logger = logger;
    }

    /**
     * Whether the server's configuration disables the feature of the policy id.
     */
    protected boolean isFeatureSettingsDisabled(final int policyId) {
        // The storage is queried on every call rather than cached in this class.
        final DeviceFeatureSettings settings = deviceFeatureSettingsStorage.get();
        switch (policyId) {
            case POLICY_WIFI:
                return settings.isWifiDisabled();
            case POLICY_CAMERA:
                return settings.isCameraDisabled();
            case POLICY_MARKET:
                return settings.isMarketDisabled();
            case POLICY_BLUETOOTH:
                return settings.isBluetoothDisabled();
            // Microphone and any unknown id land here, so they are never disabled by settings; for
            // the microphone, apply therefore keeps it enabled.
            default:
                return false;
        }
    }

    /**
     * Reads the live state from the manager; this check and setFeatureEnabled below must cover the
     * same ids.
     */
    private boolean isFeatureEnabled() {
        switch (policyId) {
            case POLICY_WIFI:
                return deviceFeatureManager.isWiFiEnabled();
            case POLICY_CAMERA:
                return deviceFeatureManager.isCameraEnabled();
            case POLICY_MICROPHONE:
                return deviceFeatureManager.isMicrophoneEnabled();
            case POLICY_MARKET:
                return deviceFeatureManager.isAndroidMarketEnabled();
            case POLICY_BLUETOOTH:
                return deviceFeatureManager.isBluetoothEnabled();
            default:
                throw new IllegalStateException("Unknown device control policy: " + policyId);
        }
    }

    private void setFeatureEnabled(final boolean enabled) {
        switch (policyId) {
            case POLICY_WIFI:
                deviceFeatureManager.setWiFiState(enabled);
                break;
            case POLICY_CAMERA:
                deviceFeatureManager.setCameraState(enabled);
                break;
            case POLICY_MICROPHONE:
                deviceFeatureManager.setMicrophoneState(enabled);
                break;
            case POLICY_MARKET:
                deviceFeatureManager.setAndroidMarketState(enabled);
                break;
            case POLICY_BLUETOOTH:
                deviceFeatureManager.setBluetoothState(enabled);
                break;
            default:
                throw new IllegalStateException("Unknown device control policy: " + policyId);
        }
    }

    @Override
    protected void apply() throws FeatureException {
        // Example: marketDisabled true gives enabled false. If the market is currently on, the
        // check below finds a difference and the setter switches the market off.
        final boolean enabled = !isFeatureSettingsDisabled(policyId);
        // Skipping the setter when the state already matches avoids a redundant manager call and
        // log line on each apply.
        if (isFeatureEnabled() != enabled) {
            logger.debug("[DFC] [%s][apply] - policy %s enabled=%s", getClass().getSimpleName(), policyId, enabled);
            setFeatureEnabled(enabled);
        }
    }

    @Override
    protected boolean isWipeNeeded() {
        // A feature that is already enabled needs no wipe; wipe forces the feature on.
        return !isFeatureEnabled();
    }

    @Override
    protected void wipe() throws FeatureException {
        logger.debug("[DFC] [%s][wipe] - policy %s enabled", getClass().getSimpleName(), policyId);
        setFeatureEnabled(true);
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
