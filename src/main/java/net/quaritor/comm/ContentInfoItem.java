package net.quaritor.comm;

/**
 * One file of the content library: where its blocks are written on the device.
 */
public class ContentInfoItem {
    private final String systemPath;

    public ContentInfoItem(String systemPath) {
        this.systemPath = systemPath;
    }

    public String getSystemPath() {
        return systemPath;
    }
}
