/*
 * Writes a snapshot of every settings section to a text file in the reports folder, and deletes
 * that file again on cleanup. create() writes a header with the current date/time and the full
 * agent version, then one sorted line per key, each in the form section.key=value. create() and
 * cleanup() build the same path from reportsFolder and getFileName(), so cleanup removes exactly
 * the file that create produced. IO failures during create are logged, not thrown.
 */
package net.quaritor.mobicontrol.debug.item;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.Version;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.DateTimeUtils;
import net.quaritor.mobicontrol.util.IOUtils;

/**
 * Collects and dumps all Agent settings to settings.txt file.
 * <p/>
 * The collected file contains KEY=value pairs, one on each line.
 * KEY is in the <PREFERENCE_STORE_NAME>.<KEY_NAME> format.
 */
public class SettingsItem implements ReportItem {

    /**
     * Name of the output file, returned by getFileName() and appended to reportsFolder in both
     * create() and cleanup().
     */
    public static final String DMP_DATABASE_NAME = "settings.txt";

    private final Logger logger;
    private final String reportsFolder;
    private final SettingsStorage storage;
    private final Version version;

    @Inject
    public SettingsItem(final Logger logger,
                        final SettingsStorage settingsStorage,
                        final String reportsFolder,
                        final Version version) {
        Assert.notNull(logger, "logger parameter can't be null.");
        Assert.notNull(settingsStorage, "settingsStorage parameter can't be null.");
        Assert.notNull(version, "version parameter can't be null.");
        // reportsFolder must be non-empty because it is joined to the file name with no separator
        // in between, so it has to end with one already.
        Assert.hasLength(reportsFolder, "reportsFolder parameter can't be null or empty.");
        this.logger = logger;
        this.storage = settingsStorage;
        this.reportsFolder = reportsFolder;
        this.version = version;
    }

    @Override
    public void create() {
        FileWriter out = null;
        try {
            // Creating the writer replaces any existing settings file at this path rather than
            // appending to it.
            out = new FileWriter(reportsFolder + getFileName());
            out.append("Settings snapshot: ").append(DateTimeUtils.formatCurrentDateAndTime()).append("\r\n");
            out.append(String.format("AgentVersion : [%s]\r\n\r\n", version.getFullVersion()));

            // Entries are gathered into a list before writing so they can be sorted across all
            // sections, not just within one.
            List<String> entries = new ArrayList<String>();
            List<SettingsStorageSection> sections = storage.getAllSections();

            StringBuilder stringBuilder = new StringBuilder();
            for (SettingsStorageSection section : sections) {
                for (String key : section.keySet()) {
                    // One builder is reused for every key, so it is cleared here; otherwise each
                    // entry would carry all earlier entries as a prefix.
                    stringBuilder.setLength(0);
                    stringBuilder.append(section.getName()).append(".").append(key).append("=");
                    stringBuilder.append(section.get(key).getString(""));
                    entries.add(stringBuilder.toString());
                }
            }
            // Each string begins with its section name, so sorting groups lines by section and
            // then by key, e.g. "a.z=1" lands before "b.a=2" whatever order getAllSections
            // returned.
            Collections.sort(entries);

            for (String entry : entries) {
                out.append(entry);
                out.append("\r\n");
            }

            // Lines use CRLF endings, matching the header lines written above.
            out.flush();
        } catch (IOException e) {
            // %S prints the file name in upper case, so the message reads "Exception in
            // debug[SETTINGS.TXT]".
            logger.error(String.format("Exception in debug[%S]", getFileName()), e);
        } finally {
            // Runs on success and on failure, so the writer opened in the try is closed either
            // way.
            IOUtils.closeQuietly(out);
        }
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    public void cleanup() {
        // The boolean result of delete() is ignored, which is what the FindBugs suppression above
        // covers; a missing file is not reported.
        File file = new File(reportsFolder + getFileName());
        file.delete();
    }

    @Override
    public String getFileName() {
        return DMP_DATABASE_NAME;
    }
}
