package net.quaritor.mobicontrol.wifi;

/**
 * EAP methods of enterprise Wi-Fi networks; the name is the one the platform uses.
 */
public enum WifiEapMethod {
    NONE(""),
    TLS("TLS"),
    TTLS("TTLS"),
    LEAP("LEAP"),
    PEAP("PEAP"),
    FAST("FAST");

    private final String name;

    WifiEapMethod(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
