package net.quaritor.mobicontrol.agent;

/**
 * Settings sections that hold a feature's configuration from the server.
 */
public enum FeatureSection {
    LOCKDOWN("Lockdown"),
    WIFI("WiFi"),
    WEB_FILTER("WebFilter"),
    DEVICE_FEATURE("DeviceFeature");

    private final String name;

    FeatureSection(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
