/*
 * Reads the fields of one kiosk menu item from a settings section. Each key is a field prefix
 * followed by the item's index, so index 2 reads "MnuNm2", "MnuImg2", "MnuPr2", "MnuFlag2" and
 * "MnuUseAppIcon2". All values are read once, in the constructor, so later changes to the section
 * are not reflected here.
 */
package net.quaritor.mobicontrol.lockdown;

import net.quaritor.mobicontrol.settings.SettingsStorageSection;

public class MenuItemStorage {
    public static final String MENU_NUMBER = "MnuNm";
    public static final String MENU_IMAGE = "MnuImg";
    public static final String MENU_PROGRAM = "MnuPr";
    public static final String MENU_FLAG = "MnuFlag";
    public static final String MENU_USER_APP_ICON = "MnuUseAppIcon";
    private final SettingsStorageSection section;
    private final int flag;
    private final String name;
    private final String image;
    private final int iconId;
    private final String program;

    /**
     * The program value serves as the item's URI; it is null when the key is absent.
     */
    public String getUri() {
        return program;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public int getFlag() {
        return flag;
    }

    public int getIconId() {
        return iconId;
    }

    public SettingsStorageSection getSection() {
        return section;
    }

    public MenuItemStorage(SettingsStorageSection section, int index) {
        this.section = section;
        // A missing flag reads as 0, which means the item is not auto-launched; any non-zero value
        // turns auto-launch on.
        this.flag = section.get(MENU_FLAG + index).getInteger(0);
        // The name defaults to an empty string, while the image and program default to null.
        this.name = section.get(MENU_NUMBER + index).getString("");
        this.image = section.get(MENU_IMAGE + index).getString(null);
        this.iconId = section.get(MENU_USER_APP_ICON + index).getInteger(0);
        this.program = section.get(MENU_PROGRAM + index).getString(null);
    }

    public boolean shouldAutoLaunch() {
        return flag != 0;
    }
}
