/*
 * Replaces the user-name tag with the name that AgentManager currently returns.
 */
package net.quaritor.mobicontrol.macro;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.agent.AgentManager;

class UserNameMacro implements MacroItem {

    private final AgentManager agentManager;

    @Inject
    public UserNameMacro(AgentManager agentManager) {
        this.agentManager = agentManager;
    }

    @Override
    public String replace(String source) {
        String userName = agentManager.getUserName();
        // The name is fetched once and substituted literally for %USERNAME% and %username%;
        // mixed-case tags are not matched.
        return source.replace("%USERNAME%", userName).replace("%username%", userName);
    }
}
