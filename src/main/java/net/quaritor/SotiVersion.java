/*
 * Fixes the agent version at major 10, minor 0, build 9452 as compile-time constants.
 */
package net.quaritor;

public final class SotiVersion
{
    public static final int AGENT_MAJOR_VERSION = 10;
    public static final int AGENT_MINOR_VERSION = 0;
    public static final int AGENT_BUILD_NUMBER = 9452;
    private SotiVersion() {}
}
