package net.quaritor.mobicontrol.tnc;

/**
 * The terms-and-conditions state stored under [Info]TCFlag. NO_TC and ACCEPTED let the device be
 * used; PENDING_FOR_ACCEPTANCE and REJECTED ask for the user's decision.
 */
public enum TcState {
    NO_TC(0, true),
    PENDING_FOR_ACCEPTANCE(1, false),
    ACCEPTED(2, true),
    REJECTED(3, false);

    private final int value;
    private final boolean permissive;

    TcState(int value, boolean permissive) {
        this.value = value;
        this.permissive = permissive;
    }

    public int getValue() {
        return value;
    }

    public boolean isPermissive() {
        return permissive;
    }

    /**
     * An unknown value reads as NO_TC.
     */
    public static TcState of(int value) {
        for (TcState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return NO_TC;
    }
}
