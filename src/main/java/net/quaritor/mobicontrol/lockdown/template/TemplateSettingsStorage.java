/*
 * Reads lockdown menu items from one named settings section and caches the built list until reload
 * clears it.
 */
package net.quaritor.mobicontrol.lockdown.template;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.lockdown.MenuItemStorage;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;

/**
 * Simple access layer to menu items.
 *
 */
@Deprecated
public class TemplateSettingsStorage {
    /**
     * Key holding the item count, read with 0 as the fallback, which yields an empty list.
     */
    public static final String MENU_COUNT = "MnuNum";
    private final String sectionName;
    private final SettingsStorage settingsStorage;
    private List<LockdownMenuItem> lockdownMenuItems;

    @Inject
    public TemplateSettingsStorage(final SettingsStorage settingsStorage, @Named("Template Storage") final String sectionName) {
        this.settingsStorage = settingsStorage;
        this.sectionName = sectionName;
    }

    public void reload() {
        lockdownMenuItems = null;
    }

    /**
     * Builds the list once, then returns the same cached instance on later calls. Callers
     * therefore share it, and settings changes stay invisible until reload.
     */
    public List<LockdownMenuItem> getMenuItemsList() {
        if (this.lockdownMenuItems == null) {
            SettingsStorageSection section = this.settingsStorage.getSection(sectionName);

            List<LockdownMenuItem> items = new ArrayList<LockdownMenuItem>();

            int menuItemCount = section.get(MENU_COUNT).getInteger(0);

            // Items are read by index from 0 to count-1, so a count of 3 reads indexes 0, 1 and 2.
            for (int index = 0; index < menuItemCount; index++) {
                MenuItemStorage item = new MenuItemStorage(section, index);
                items.add(LockdownMenuItem.newItem(item.getName(), item.getUri(), item.getImage(), item.shouldAutoLaunch()));
            }
            this.lockdownMenuItems = items;

        }

        return this.lockdownMenuItems;
    }
}
