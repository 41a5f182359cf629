/*
 * Builds an OutOfContactPolicy from the AdvSec settings section. AdvActionCount gives how many
 * entries exist, and AdvAction1 through AdvActionN each hold one pipe-separated action string.
 * getPolicy reads each entry, parses it with fromString and keeps only those that parse, so a
 * malformed entry is dropped without failing the whole policy.
 */
package net.quaritor.mobicontrol.outofcontact;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;

/**
 * Reads the OutOfContactPolicy from the SettingsStorage
 */
public class GenericOutOfContactPolicySettingsStorage implements OutOfContactPolicySettingsStorage {

    public static final String SECTION_OUT_OF_CONTACT = "AdvSec";

    private final SettingsStorage settingsStorage;
    private final Logger logger;

    public static final String KEY_NAME_ADVACTION = "AdvAction";
    public static final String KEY_NAME_ADVACTION_COUNT = "AdvActionCount";
    /**
     * Key of the entry count; a missing value reads as 0, which yields a policy with no event
     * configurations.
     */
    @VisibleForTesting static final StorageKey ADVACTION_COUNT_KEY = new StorageKey(SECTION_OUT_OF_CONTACT, KEY_NAME_ADVACTION_COUNT);

    @Inject
    public GenericOutOfContactPolicySettingsStorage(final SettingsStorage settingsStorage, final Logger logger) {
        this.settingsStorage = settingsStorage;
        this.logger = logger;
    }

    /**
     * Converts a "|"-separated advanced action string into an EventConfiguration:
     * the second token holds "maxTimeDisconnected,periodForRepeats", the last token the script name.
     * Returns null if the string cannot be parsed.
     */
    private EventConfiguration fromString(final String advancedAction) {
        EventConfiguration configuration = null;
        long maxTimeDisconnected = 0L;
        long periodForRepeats = 0L;
        String scriptName = "";
        try {

            // Example: "x|3600,600|y|clean.cmd" splits into four tokens, giving
            // maxTimeDisconnected 3600, periodForRepeats 600 and script name "clean.cmd". Fewer
            // than two tokens, a second token without a comma, or non-numeric values all throw,
            // and the method then returns null. An empty string also returns null, because it
            // yields a single token.
            String[] params = advancedAction.split("\\|");
            String[] eventOptions = params[1].split(",");
            maxTimeDisconnected = Long.parseLong(eventOptions[0]);
            periodForRepeats = Long.parseLong(eventOptions[1]);
            // The last token is taken whatever the count. With exactly two tokens, as in
            // "a|3600,600", that is the options token itself, so the script name becomes
            // "3600,600".
            scriptName = params[params.length - 1];
        } catch (Exception e) {
            return null;
        }

        configuration = new EventConfiguration(maxTimeDisconnected, periodForRepeats, scriptName);
        return configuration;
    }

    private List<EventConfiguration> getEventConfigurations() {
        List<EventConfiguration> listOut = new ArrayList<EventConfiguration>();

        int numberAdvancedActions = settingsStorage.getValue(ADVACTION_COUNT_KEY)
                .getInteger(0);

        logger.debug("OutOfContact: received %s 'advanced actions' from DS, parsing..", numberAdvancedActions);

        int iCount = 1;
        // Indices are 1-based, so keys run from AdvAction1 to AdvAction plus the count; a count of
        // zero or less skips the loop entirely.
        while (iCount <= numberAdvancedActions) {
            String advancedAction = settingsStorage.getValue(new StorageKey(SECTION_OUT_OF_CONTACT, KEY_NAME_ADVACTION + iCount))
                    .getString("");
            logger.debug("OutOfContact: processing the 'advanced action %s': %s", iCount, advancedAction);
            EventConfiguration eventConfiguration = fromString(advancedAction);

            logger.debug("OutOfContact: parsed the event configuration");

            if (eventConfiguration != null) {
                listOut.add(eventConfiguration);
            }
            iCount++;
        }

        return listOut;
    }


    /**
     * @see OutOfContactPolicySettingsStorage#getPolicy()
     */
    @Override
    public OutOfContactPolicy getPolicy() {
        OutOfContactPolicy policyOut = new OutOfContactPolicy();
        policyOut.setEventConfigurations(getEventConfigurations());

        return policyOut;
    }

}
