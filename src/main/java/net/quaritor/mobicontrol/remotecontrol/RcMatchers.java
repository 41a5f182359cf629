package net.quaritor.mobicontrol.remotecontrol;

import com.google.inject.matcher.Matcher;
import com.google.inject.matcher.Matchers;

/**
 * Matchers that pick the remote-control module for the active remote-control API.
 */
public final class RcMatchers {

    private RcMatchers() {
    }

    public static Matcher<Object> any() {
        return Matchers.any();
    }
}
