package net.quaritor.mobicontrol.api;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Knows the MDM and remote-control APIs this agent can use on the device and which ones are active.
 */
public interface AgentConfigurationManager {
    List<ApiConfiguration> getCompatibleApis();

    List<RcApi> getCompatibleRemoteControls();

    /**
     * Stores the configuration to use from the next start on.
     */
    void enforceMdm(@NotNull ApiConfiguration apiConfiguration);

    /**
     * Stores the remote control to use from the next start on.
     */
    void enforceRc(@NotNull RcApi remoteControlConfiguration);

    ApiConfiguration getActive();

    RcApi getActiveRemoteControl();
}
