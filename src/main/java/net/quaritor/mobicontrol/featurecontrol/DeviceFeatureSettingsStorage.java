/*
 * Reads the device feature disable flags from settings storage into a new DeviceFeatureSettings
 * snapshot. All seven keys sit in the section named by FeatureSection.DEVICE_FEATURE. Each read
 * passes false as the fallback, so a key with no stored value gives false in the snapshot.
 */
package net.quaritor.mobicontrol.featurecontrol;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.agent.FeatureSection;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.NotNull;

public class DeviceFeatureSettingsStorage {

    /**
     * Resolved once when the class loads; every key below uses this section.
     */
    private static final String DEVICE_FEATURE_SECTION = FeatureSection.DEVICE_FEATURE.getName();

    private static final StorageKey FEATURE_DISABLE_BT = new StorageKey(DEVICE_FEATURE_SECTION, "DisableBluetooth");
    private static final StorageKey FEATURE_DISABLE_WIFI = new StorageKey(DEVICE_FEATURE_SECTION, "DisableWifi");
    private static final StorageKey FEATURE_DISABLE_CAMERA = new StorageKey(DEVICE_FEATURE_SECTION, "DisableCamera");
    private static final StorageKey FEATURE_DISABLE_MARKET = new StorageKey(DEVICE_FEATURE_SECTION, "DisableAndroidMarket");
    private static final StorageKey FEATURE_DISABLE_ROAMING_DATA = new StorageKey(DEVICE_FEATURE_SECTION, "DisableRoamingDataUsage");
    private static final StorageKey FEATURE_DISABLE_ROAMING_PUSH = new StorageKey(DEVICE_FEATURE_SECTION, "DisableRoamingWapPushProcessing");
    private static final StorageKey FEATURE_DISABLE_ROAMING_SYNC = new StorageKey(DEVICE_FEATURE_SECTION, "DisableRoamingSyncing");

    private final SettingsStorage storage;

    @Inject
    public DeviceFeatureSettingsStorage(@NotNull SettingsStorage storage) {
        Assert.notNull(storage, "storage parameter can't be null.");

        this.storage = storage;
    }

    /**
     * Builds a new object on each call, so a snapshot already returned keeps its values when
     * storage changes later.
     */
    public DeviceFeatureSettings get() {

        final DeviceFeatureSettings settings = new DeviceFeatureSettings();

        settings.setBluetoothDisabled(storage.getValue(FEATURE_DISABLE_BT).getBoolean(false));
        settings.setWifiDisabled(storage.getValue(FEATURE_DISABLE_WIFI).getBoolean(false));
        settings.setCameraDisabled(storage.getValue(FEATURE_DISABLE_CAMERA).getBoolean(false));
        settings.setMarketDisabled(storage.getValue(FEATURE_DISABLE_MARKET).getBoolean(false));
        settings.setRoamingDataDisabled(storage.getValue(FEATURE_DISABLE_ROAMING_DATA).getBoolean(false));
        settings.setRoamingSyncDisabled(storage.getValue(FEATURE_DISABLE_ROAMING_SYNC).getBoolean(false));
        settings.setRoamingPushDisabled(storage.getValue(FEATURE_DISABLE_ROAMING_PUSH).getBoolean(false));

        return settings;
    }
}
