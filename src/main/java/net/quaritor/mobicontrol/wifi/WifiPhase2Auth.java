package net.quaritor.mobicontrol.wifi;

/**
 * Phase 2 authentication of enterprise Wi-Fi networks: the code the configuration stores and the
 * name the platform uses.
 */
public enum WifiPhase2Auth {
    NONE(0, ""),
    MSCHAP(1, "auth=MSCHAP"),
    MSCHAPV2(2, "auth=MSCHAPV2");

    private final int code;
    private final String name;

    WifiPhase2Auth(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Unknown codes give NONE.
     */
    public static WifiPhase2Auth byCode(int code) {
        for (WifiPhase2Auth auth : values()) {
            if (auth.code == code) {
                return auth;
            }
        }
        return NONE;
    }
}
