/*
 * Chooses a Guice module for the active remote-control API. Matcher and module pairs are kept in
 * the order they were added, and the first matcher that accepts the API decides which module is
 * returned.
 */
package net.quaritor.mobicontrol.remotecontrol;

import com.google.inject.Module;
import com.google.inject.matcher.Matcher;

import java.util.LinkedHashMap;
import java.util.Map;

import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.RcApi;
import net.quaritor.mobicontrol.module.NullModule;

/**
 * Gives the module of the first matcher, in the order added, that matches the active remote-control API.
 */
public class RcModuleFactory {

    /**
     * A LinkedHashMap keeps insertion order, so earlier matchers win. Adding an equal matcher
     * again replaces its module but keeps its first position.
     */
    private final Map<Matcher<? super RcApi>, Module> modules = new LinkedHashMap<Matcher<? super RcApi>, Module>();

    public void addModule(final Matcher<? super RcApi> matcher, final Module module) {
        modules.put(matcher, module);
    }

    public Module createRcModule(final RcApi rcApi, final ApiConfiguration apiConfiguration) {
        for (Map.Entry<Matcher<? super RcApi>, Module> entry : modules.entrySet()) {
            if (entry.getKey().matches(rcApi)) {
                return entry.getValue();
            }
        }
        // When no matcher accepts the API, a new NullModule is returned on each call.
        return new NullModule();
    }
}
