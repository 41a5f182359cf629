package net.quaritor.mobicontrol.api;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects the remote-control APIs a platform-signed (enterprise) agent can use: RC Plus needs the
 * platform permission to read the frame buffer.
 */
public class EnterpriseAgentSupportedRcDetector {
    private static final String READ_FRAME_BUFFER = "android.permission.READ_FRAME_BUFFER";
    /**
     * First Android level with an enterprise MDM (2.2).
     */
    private static final int FIRST_ENTERPRISE_SDK = 8;

    private final Context context;

    public EnterpriseAgentSupportedRcDetector(Context context) {
        this.context = context;
    }

    /**
     * The usable remote-control APIs, best first; {@link RcApi#NONE} is always last.
     */
    public List<RcApi> getCompatibleRemoteControlApiList() {
        final List<RcApi> result = new ArrayList<>();
        if (canReadFrameBuffer()) {
            result.add(RcApi.RC_PLUS);
        }
        result.add(RcApi.NONE);
        return result;
    }

    public RcApi getBestRemoteControlApi(int sdkVersion) {
        if (sdkVersion >= FIRST_ENTERPRISE_SDK && canReadFrameBuffer()) {
            return RcApi.RC_PLUS;
        }
        return RcApi.NONE;
    }

    private boolean canReadFrameBuffer() {
        return context.checkCallingOrSelfPermission(READ_FRAME_BUFFER) == PackageManager.PERMISSION_GRANTED;
    }
}
