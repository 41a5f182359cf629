package net.quaritor.mobicontrol.outofcontact;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions to take while the device is out of contact with the server.
 */
public class OutOfContactPolicy {

    private List<EventConfiguration> eventConfigurations = new ArrayList<EventConfiguration>();

    public List<EventConfiguration> getEventConfigurations() {
        return eventConfigurations;
    }

    public void setEventConfigurations(final List<EventConfiguration> eventConfigurations) {
        this.eventConfigurations = eventConfigurations;
    }

    @Override
    public String toString() {
        return "OutOfContactPolicy{" + eventConfigurations + "}";
    }
}
