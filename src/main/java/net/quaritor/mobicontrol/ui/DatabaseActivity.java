/*
 * Builds its lines from every section and key of the injected SettingsStorage, then sorts them as
 * plain strings so each section's keys end up together.
 */
package net.quaritor.mobicontrol.ui;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;

/**
 * Debug viewer of the settings database: every setting as "Section.Key=value", sorted.
 */
public class DatabaseActivity extends TextListActivity {

    @Inject
    private SettingsStorage storage;

    @Override
    protected List<String> getLines() {
        final List<String> lines = new ArrayList<String>();
        for (SettingsStorageSection section : storage.getAllSections()) {
            for (String key : section.keySet()) {
                // Each value is read as a string, with "" passed as the default.
                lines.add(section.getName() + "." + key + "=" + section.get(key).getString(""));
            }
        }
        // Natural String order is case-sensitive, so "Info.B" comes before "Info.a".
        Collections.sort(lines);
        return lines;
    }
}
