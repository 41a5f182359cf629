/*
 * Lists the MDM APIs the agent knows, each paired with a device API code from
 * GeneratedEnums.DeviceAPI and a display name that ApiConfiguration.toDisplayString shows. The
 * codes are not unique: NONE and COMPATIBILITY both report the generic Android code, so the code
 * alone cannot tell those two apart.
 */
package net.quaritor.mobicontrol.api;

import net.quaritor.GeneratedEnums;

/**
 * MDM APIs the agent can use, with the device API code reported to the server
 * ({@link GeneratedEnums.DeviceAPI}).
 */
public enum Mdm {
    NONE(GeneratedEnums.DeviceAPI.ANDROID_GENERIC, "Generic"),
    COMPATIBILITY(GeneratedEnums.DeviceAPI.ANDROID_GENERIC, "Compatibility"),
    ENTERPRISE_22(GeneratedEnums.DeviceAPI.ANDROID22_ENTERPRISE, "Enterprise 2.2"),
    ENTERPRISE_23(GeneratedEnums.DeviceAPI.ANDROID23_ENTERPRISE, "Enterprise 2.3"),
    ENTERPRISE_30(GeneratedEnums.DeviceAPI.ANDROID30_ENTERPRISE, "Enterprise 3.0"),
    ENTERPRISE_40(GeneratedEnums.DeviceAPI.ANDROID40_ENTERPRISE, "Enterprise 4.0"),
    ENTERPRISE_41(GeneratedEnums.DeviceAPI.ANDROID41_ENTERPRISE, "Enterprise 4.1"),
    SAMSUNG_MDM1(GeneratedEnums.DeviceAPI.SAMSUNG_MDM_V1, "Samsung MDM 1"),
    SAMSUNG_MDM2(GeneratedEnums.DeviceAPI.SAMSUNG_MDM_V2, "Samsung MDM 2"),
    SAMSUNG_MDM21(GeneratedEnums.DeviceAPI.SAMSUNG_MDM_V21, "Samsung MDM 2.1"),
    SAMSUNG_MDM3(GeneratedEnums.DeviceAPI.SAMSUNG_MDM_V3, "Samsung MDM 3"),
    SAMSUNG_MDM4(GeneratedEnums.DeviceAPI.SAMSUNG_MDM_V4, "Samsung MDM 4"),
    LG_MDM1(GeneratedEnums.DeviceAPI.ANDROID_LG40, "LG MDM 1"),
    LENOVO_MDM1(GeneratedEnums.DeviceAPI.ANDROID_LENOVO40, "Lenovo MDM 1");

    /**
     * Device API code reported for this MDM; the same value can belong to more than one constant.
     */
    private final int mdmId;
    private final String displayName;

    Mdm(int mdmId, String displayName) {
        this.mdmId = mdmId;
        this.displayName = displayName;
    }

    public int getMdmId() {
        return mdmId;
    }

    /**
     * Read by ApiConfiguration.toDisplayString; it plays no part in equality or in toString.
     */
    public String getDisplayName() {
        return displayName;
    }
}
