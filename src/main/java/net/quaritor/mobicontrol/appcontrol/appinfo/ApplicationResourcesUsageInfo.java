/*
 * Immutable pair of CPU use, stored as a byte percentage, and RAM use in bytes.
 */
package net.quaritor.mobicontrol.appcontrol.appinfo;

/**
 * CPU (percent) and RAM (bytes) used by an application.
 */
public class ApplicationResourcesUsageInfo {
    /**
     * A byte holds -128 to 127, enough for a percentage from 0 to 100.
     */
    private final byte cpuUsage;
    private final long ramUsage;

    public ApplicationResourcesUsageInfo(final byte cpuUsage, final long ramUsage) {
        this.cpuUsage = cpuUsage;
        this.ramUsage = ramUsage;
    }

    public byte getCpuUsage() {
        return cpuUsage;
    }

    public long getRamUsage() {
        return ramUsage;
    }
}
