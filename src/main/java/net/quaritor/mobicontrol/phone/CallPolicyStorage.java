/*
 * Builds a CallPolicy from the CallBlocking settings section. It reads an integer mode for each
 * direction, lists of numbered entries turned into wildcard patterns, and a Notify value split
 * into two bit flags. Each call reads storage fresh and returns a new CallPolicy.
 */
package net.quaritor.mobicontrol.phone;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

/**
 * This class is responsible for storing call policy settings and helpful for getting this settings.
 * All operations with settings storage.
 * 
 */
public class CallPolicyStorage
{

    public static final String SECTION_AUTH = "CallBlocking";

    /**
     * Bits of the Notify value: 1 notifies the user and 2 notifies the server. A value of 3 sets
     * both; 0, the default when the key is missing, sets neither.
     */
    private static final int NOTIFY_USER_FLAG = 1;
    private static final int NOTIFY_SERVER_FLAG = 2;

    @VisibleForTesting
    static final StorageKey INCOMING_MODE_KEY = new StorageKey(SECTION_AUTH, "IncomingMode");

    @VisibleForTesting
    static final StorageKey OUTGOING_MODE_KEY = new StorageKey(SECTION_AUTH, "OutgoingMode");

    @VisibleForTesting
    static final StorageKey NOTIFY_KEY = new StorageKey(SECTION_AUTH, "Notify");

    @VisibleForTesting
    static final String INCOMING_NUMBER_KEY_STR = "InNumber";

    @VisibleForTesting
    static final String OUTGOING_NUMBER_KEY_STR = "OutNumber";

    private final SettingsStorage settingsStorage;

    @Inject
    public CallPolicyStorage(final SettingsStorage settingsStorage)
    {
        this.settingsStorage = settingsStorage;
    }

    /**
     * Get policy data from storage.
     * 
     * @return policy data
     */
    public CallPolicy getPolicy()
    {
        final CallPolicy callPolicy = new CallPolicy();

        callPolicy.setIncomingMode(getBlackList(INCOMING_MODE_KEY));
        callPolicy.setOutgoingMode(getBlackList(OUTGOING_MODE_KEY));

        callPolicy.setIncomingNumbers(getNumbers(INCOMING_NUMBER_KEY_STR));
        callPolicy.setOutgoingNumbers(getNumbers(OUTGOING_NUMBER_KEY_STR));

        callPolicy.setNotifyUser((readValueOrDefault(NOTIFY_KEY, 0) & NOTIFY_USER_FLAG) != 0);
        callPolicy.setNotifyServer((readValueOrDefault(NOTIFY_KEY, 0) & NOTIFY_SERVER_FLAG) != 0);

        return callPolicy;
    }

    /**
     * Reads keyStr1, keyStr2 and so on, stopping at the first key with no value. A gap ends the
     * list, so entries after it are ignored, and the list is empty when keyStr1 is missing.
     */
    @VisibleForTesting
    List<String> getNumbers(final String keyStr)
    {
        final List<String> result = new ArrayList<String>();
        String number = "";
        for (int i = 1; number != null; ++i)
        {
            number = readValueOrDefault(new StorageKey(SECTION_AUTH, keyStr + i), (String) null);
            if (number != null)
            {
                // Dots are stripped before '?' is mapped to '.', so the inserted dots survive.
                // Example: "+1-555-12??" becomes "155512.." and "555*" becomes "555.*", which are
                // regular-expression style wildcards.
                number = number.replace(".", "");
                number = number.replace("-", "");
                number = number.replace("+", "");
                number = number.replace("?", ".");
                number = number.replace("*", ".*");
                result.add(number);
            }
        }
        return result;
    }

    /**
     * Returns the raw integer mode for the key, or 0 when it is not stored.
     */
    private int getBlackList(final StorageKey key)
    {
        return readValueOrDefault(key, 0);
    }

    private int readValueOrDefault(final StorageKey key, final int defaultValue)
    {
        return settingsStorage.getValue(key).getInteger(defaultValue);
    }

    private String readValueOrDefault(final StorageKey key, final String defaultValue)
    {
        final StorageValue value = settingsStorage.getValue(key);

        return value.getString(defaultValue);
    }

}
