/*
 * Wraps another SettingsStorage and passes every call straight through to it, except that setValue
 * drops a null value with a warning instead of passing it on. Callers get the same results as from
 * the wrapped storage in every other case.
 */
package net.quaritor.mobicontrol.settings;

import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class UncheckingSettingsStorage implements SettingsStorage {

    /**
     * The wrapped storage that does all reading, writing and deleting; this class holds no
     * settings of its own.
     */
    private final SettingsStorage decorated;
    private final Logger logger;

    /**
     * Constructor.
     *
     * @param implementation
     *            the storage to be decorated
     * @param logger
     *            the logger
     */
    public UncheckingSettingsStorage(final SettingsStorage implementation, final Logger logger) {
        decorated = implementation;
        this.logger = logger;
    }

    @Override
    public void clearAll() {
        decorated.clearAll();
    }

    @Override
    @NotNull
    public StorageValue getValue(final StorageKey key) {
        return decorated.getValue(key);
    }

    @Override
    public boolean setValue(final StorageKey key, final StorageValue newValue) {
        // Stays false when the value is rejected, so a null value is reported as not written.
        boolean result = false;
        // A null value is logged against its key and never reaches the wrapped storage.
        if (newValue == null) {
            logger.warn("For Key[%s] the value is null", key.toString());
        } else {
            result = decorated.setValue(key, newValue);
        }
        return result;
    }

    @Override
    public void deleteKey(final StorageKey key) {
        decorated.deleteKey(key);
    }

    @Override
    @NotNull
    public SettingsStorageSection getSection(final String sectionName) {
        return decorated.getSection(sectionName);
    }

    @Override
    public void setSection(final SettingsStorageSection section) {

        decorated.setSection(section);
    }

    @Override
    public List<SettingsStorageSection> getAllSections() {
        return decorated.getAllSections();
    }

    @Override
    public void deleteSection(final String sectionName) {

        decorated.deleteSection(sectionName);
    }
}
