package net.quaritor.mobicontrol.timesync;

/**
 * Where the device takes its time from (Info.TimeSyncServerType).
 */
public enum ServerType {
    UNKNOWN(0),
    DEPLOYMENT_SERVER(1),
    SNTP_SERVER(2);

    private final int value;

    ServerType(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * An unknown number gives UNKNOWN.
     */
    public static ServerType fromInt(int value) {
        for (ServerType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
