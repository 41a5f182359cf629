/*
 * Origin of a certificate; each constant carries a fixed integer for conversion in both
 * directions.
 */
package net.quaritor.mobicontrol.cert;

/**
 * Where an installed certificate came from.
 */
public enum Origin {
    UNKNOWN(0),
    SERVER(1);

    private final int value;

    Origin(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    /**
     * Unknown values give UNKNOWN.
     */
    public static Origin fromInt(int value) {
        // Linear scan over the constants; for example, 1 gives SERVER.
        for (Origin origin : values()) {
            if (origin.value == value) {
                return origin;
            }
        }
        return UNKNOWN;
    }
}
