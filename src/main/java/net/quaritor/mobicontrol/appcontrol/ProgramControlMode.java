package net.quaritor.mobicontrol.appcontrol;

/**
 * Program control mode as stored under PRCList/Mode.
 */
public enum ProgramControlMode {
    None(0),
    Blacklist(1),
    Whitelist(2);

    private final int value;

    ProgramControlMode(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives None, so callers can switch on the result.
     */
    public static ProgramControlMode fromInt(final int value) {
        for (ProgramControlMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return None;
    }
}
