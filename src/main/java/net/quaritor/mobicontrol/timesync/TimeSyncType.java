package net.quaritor.mobicontrol.timesync;

/**
 * What is synchronised with the time source (Info.DepServerTimeSyncType): the time only, or the
 * time and the time zone.
 */
public enum TimeSyncType {
    UNKNOWN(0),
    SYNC_TIME_DS(1),
    SYNC_TIME_SNTP(2),
    SYNC_TIME_ZONE_DS(3),
    SYNC_TIME_ZONE_SNTP(4);

    private final int value;

    TimeSyncType(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * An unknown number gives UNKNOWN.
     */
    public static TimeSyncType fromInt(int value) {
        for (TimeSyncType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
