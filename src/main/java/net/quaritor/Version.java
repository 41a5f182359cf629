package net.quaritor;

/**
 * Version of the running application: build number, major and minor version.
 */
public class Version {
    private final int build;
    private final int major;
    private final int minor;

    public Version(int build, int major, int minor) {
        this.build = build;
        this.major = major;
        this.minor = minor;
    }

    /**
     * Gives "major.minor.build" with a two-digit minor, e.g. "8.80.1".
     */
    public String getFullVersion() {
        return String.format("%d.%02d.%d", major, minor, build);
    }

    @Override
    public String toString() {
        return getFullVersion();
    }
}
