/*
 * Shared base for snapshot items that summarize a settings section. For each key beginning with
 * "R", it collects the SEQ number found inside that key's nested key-value string and returns the
 * set as one piped string.
 */
package net.quaritor.mobicontrol.snapshot;

import android.text.TextUtils;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * Common base for snapshot items which report configuration versions stored in a settings section.
 */
public abstract class ConfigurationVersions implements SnapshotItem {

    private static final String KEY_R = "R";
    private final SettingsStorage storage;

    @Inject
    public ConfigurationVersions(final SettingsStorage storage) {
        this.storage = storage;
    }

    /**
     * For example, a key "R1" whose value deserializes to SEQ=7 becomes R1 -> 7. Keys not starting
     * with uppercase "R", or lacking SEQ, are skipped. SEQ must be numeric, since Integer.valueOf
     * throws NumberFormatException otherwise.
     */
    protected String fillDataCollectionVersions(final String sectionName) {
        SettingsStorageSection section = storage.getSection(sectionName);

        KeyValueString configurationVersions = new KeyValueString();
        for (String key : section.keySet()) {
            String keyVal = section.get(key).getString("");

            if (key.startsWith(KEY_R)) {
                KeyValueString val = new KeyValueString();
                val.deserialize(keyVal);

                String seqValue = val.getString("SEQ");
                if (!TextUtils.isEmpty(seqValue)) {
                    int sequence = Integer.valueOf(seqValue);
                    configurationVersions.addKey(key, sequence);
                }
            }
        }

        // Returns null rather than an empty string when no key qualified.
        return (configurationVersions.size() > 0) ? configurationVersions.asPipedString() : null;
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        return true;
    }

}
