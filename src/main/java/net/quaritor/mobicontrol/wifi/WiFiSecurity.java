package net.quaritor.mobicontrol.wifi;

/**
 * Wi-Fi security modes, ordered by strength; the mode is the value the configuration stores.
 */
public enum WiFiSecurity {
    NONE(0),
    WEP(1),
    WPA(2),
    EAP(3);

    private final int mode;

    WiFiSecurity(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Unknown modes give NONE.
     */
    public static WiFiSecurity byMode(int mode) {
        for (WiFiSecurity security : values()) {
            if (security.mode == mode) {
                return security;
            }
        }
        return NONE;
    }
}
