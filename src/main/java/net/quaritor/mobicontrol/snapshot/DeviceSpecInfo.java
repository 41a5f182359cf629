package net.quaritor.mobicontrol.snapshot;

import android.os.Build;
import android.text.TextUtils;

import com.google.inject.Inject;

import net.quaritor.comm.Constants;
import net.quaritor.mobicontrol.hardware.HardwareInfo;
import net.quaritor.mobicontrol.platform.MethodId;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * Device specific information
 */
public class DeviceSpecInfo implements SnapshotItem {
    public static final String NAME = "Info";
    public static final String INFO = "Info";
    public static final String SITE_NAME = "SiteName";
    public static final String UUID_NAME = "UUID";
    public static final String METHOD_ID = "Method";
    public static final String BUILD_VERSION = "BuildVersion";
    public static final String CUSTOM_DATA_KEY = "CustID";
    public static final String TIME_SYNC_ID_TITLE = "TimeSyncID";

    public static final StorageKey TIME_SYNC_ID = StorageKey.forSectionAndKey(INFO, TIME_SYNC_ID_TITLE);

    private final SettingsStorage storage;
    private final int methodId;
    private final HardwareInfo hwInfo;

    /**
     * Constructor
     * @param storage settings storage
     * @param hwInfo hardware info
     * @param methodId method id
     */
    @Inject
    DeviceSpecInfo(SettingsStorage storage,
                   HardwareInfo hwInfo,
                   @MethodId int methodId) {

        this.storage = storage;
        this.methodId = methodId;
        this.hwInfo = hwInfo;
    }

    @Override
    public void add(KeyValueString snapshot) {
        KeyValueString info = new KeyValueString();
        addMethodId(info);
        addSection(info, "Comm");
        addSection(info, INFO);
        addEnrollmentId(info);
        addOsBuildVersion(info);
        addSiteName(info);
        addUUID(info);
        addCustomData(info);
        addTimeSyncId(info);
        snapshot.addString(INFO, info.asPipedString());
    }

    private void addTimeSyncId(KeyValueString info) {
        final String value = storage.getValue(TIME_SYNC_ID).getString("");
        if (!TextUtils.isEmpty(value)) {
            info.addString(TIME_SYNC_ID_TITLE, value);
        }
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        return true;
    }

    /**
     * Add custom data to info string
     *
     * @param info snapshot info part
     */
    private void addCustomData(final KeyValueString info) {
        final String customData = storage.getValue(StorageKey.forSectionAndKey(INFO, CUSTOM_DATA_KEY)).getString("");
        info.addString(CUSTOM_DATA_KEY, customData);
    }

    /**
     * Add UUID
     *
     * @param info snapshot info part
     */
    private void addUUID(KeyValueString info) {
        info.addString(UUID_NAME, hwInfo.getAgentUniqueId());
    }

    /**
     * Add enrollment ID to info string if not empty
     *
     * @param result snapshot info part
     */
    private void addEnrollmentId(final KeyValueString result) {
        final String value = storage.getValue(Constants.FULL_ENROLMENT_ID).getString(null);
        if (!TextUtils.isEmpty(value)) {
            result.addString(Constants.FULL_ENROLMENT_ID.getKey(), value);
        }
    }

    /**
     * Add method ID to info string
     *
     * @param result snapshot info part
     */
    private void addMethodId(final KeyValueString result) {
        result.addString(METHOD_ID, String.valueOf(methodId));
    }

    /**
     * Add site name to info string if not empty
     *
     * @param snapshot snapshot info part
     */
    private void addSiteName(final KeyValueString snapshot) {
        final String value = storage.getValue(Constants.FULL_SITE_NAME).getString(null);
        if (!TextUtils.isEmpty(value)) {
            snapshot.addString(SITE_NAME, value);
        }
    }

    /**
     * Add setting section content to result string
     *
     * @param result result string
     * @param sectionName setting section name
     */
    private void addSection(final KeyValueString result, final String sectionName) {
        SettingsStorageSection infoSection = storage.getSection(sectionName);
        for (String key : infoSection.keySet()) {
            String value = infoSection.get(key).getString("");
            if (!TextUtils.isEmpty(value)) {
                result.addString(key, value);
            }
        }
    }

    /**
     * Add OS build version string to result
     *
     * @param snapshot result string
     */
    private static void addOsBuildVersion(final KeyValueString snapshot) {
        snapshot.addString(DeviceSpecInfo.BUILD_VERSION, Build.VERSION.INCREMENTAL);
    }
}
