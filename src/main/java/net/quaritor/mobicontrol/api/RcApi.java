/*
 * Remote-control APIs, each with the device API code reported for it and a display name.
 * EnterpriseAgentSupportedRcDetector returns RC_PLUS only when the frame buffer permission is
 * granted, and NONE otherwise.
 */
package net.quaritor.mobicontrol.api;

import net.quaritor.GeneratedEnums;

/**
 * Remote-control APIs, with the code reported to the server ({@link GeneratedEnums.DeviceAPI}).
 */
public enum RcApi {
    NONE(GeneratedEnums.DeviceAPI.NONE, "None"),
    RC_PLUS(GeneratedEnums.DeviceAPI.ANDROID_RC_PLUS, "Remote Control Plus");

    private final int rcId;
    private final String displayName;

    RcApi(int rcId, String displayName) {
        this.rcId = rcId;
        this.displayName = displayName;
    }

    public int getRcId() {
        return rcId;
    }

    public String toRcDisplayString() {
        return displayName;
    }
}
