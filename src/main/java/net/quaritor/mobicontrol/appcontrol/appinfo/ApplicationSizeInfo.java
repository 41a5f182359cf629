/*
 * Immutable holder of an application's cache, code and data sizes in bytes. The values are set
 * once in the constructor and only read through getters; no total is computed.
 */
package net.quaritor.mobicontrol.appcontrol.appinfo;

/**
 * Cache, code and data sizes of an application, in bytes.
 */
public class ApplicationSizeInfo {
    private final long cacheSize;
    private final long codeSize;
    private final long dataSize;

    public ApplicationSizeInfo(final long cacheSize, final long codeSize, final long dataSize) {
        this.cacheSize = cacheSize;
        this.codeSize = codeSize;
        this.dataSize = dataSize;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public long getCodeSize() {
        return codeSize;
    }

    public long getDataSize() {
        return dataSize;
    }
}
