/*
 * A singleton that connects lockdown code to settings storage. It reads and writes the lockdown
 * Enabled flag, the current profile id and the saved launcher list, and it builds the general and
 * speed lockdown profiles from the kiosk and Speed sections. loadLockdownProfiles caches both
 * profiles and the menu HTML built for each. The profile getters trigger that load on first use,
 * but getKioskMenuHtml only reads the cache, so profiles must be loaded first or the placeholder
 * page is returned. setLockdownEnabled also wakes any threads waiting on this object's monitor.
 */
package net.quaritor.mobicontrol.lockdown;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.agent.FeatureSection;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.lockdown.speed.LockdownSpeedProfile;
import net.quaritor.mobicontrol.lockdown.template.LockdownMenuItem;
import net.quaritor.mobicontrol.lockdown.template.MenuMarkupBuilder;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.DateTimeUtils;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.StringUtils;

@Singleton
public class LockdownStorage {
    private static final String EMPTY = "";
    /**
     * Holds the number of menu items in a section; items are read at indexes 0 up to that count
     * minus one.
     */
    private static final String MENU_COUNT = "MnuNum";

    public static final int MINUTES_BEGIN = 3;
    public static final int MINUTES_END = 5;

    @VisibleForTesting
    static final String KIOSK_SECTION = FeatureSection.LOCKDOWN.getName();
    @VisibleForTesting
    static final String SEPARATOR = ";";
    /**
     * The launchers are stored as one string, joined with SEPARATOR.
     */
    @VisibleForTesting
    static final StorageKey LAUNCHERS_KEY = new StorageKey("LockdownLocal", "Launchers");
    /**
     * Holds the id of the active profile, written by setCurrentProfileId and read by
     * getCurrentProfile.
     */
    @VisibleForTesting
    static final StorageKey CURRENT_PROFILE = new StorageKey("LockdownLocal", "currentProfile");
    @VisibleForTesting
    static final StorageKey LOCKDOWN_STATE = new StorageKey(KIOSK_SECTION, "Enabled");
    /**
     * Points at the same section and key as SPEED_SECTION and SPEED_ENABLED, but is read through
     * the storage directly instead of through a section.
     */
    @VisibleForTesting
    static final StorageKey SPEED_LOCKDOWN_ENABLED = StorageKey.forSectionAndKey("Speed", "Enabled");

    private static final String SPEED_SECTION = "Speed";
    private static final String SPEED_ENABLED = "Enabled";
    private static final String SPEED_THRESHOLD = "Threshold";
    private static final String SPEED_ENGAGE = "Engage";
    private static final String SPEED_DISENGAGE = "Disengage";
    private static final String SPEED_STARTTIME = "StartTime";
    private static final String SPEED_ENDTIME = "EndTime";

    private static final String SPEED_STATE = "CurrentState";
    private static final String SPEED_ENGAGE_SCRIPT = "ScriptFile";
    private static final String SPEED_DISENGAGE_SCRIPT = "ScriptDisengageFile";

    // we take 1.9438(4) as a conversion coefficient;
    // Our conversion function looks like: m/s = knots / 1.9438(4)
    private static final float NAUTICAL_MILES_COEF = 1.9438444f;

    /**
     * Keyed by the profile instances built in loadLockdownProfiles, and cleared and refilled on
     * every load.
     */
    private Map<LockdownProfile, String> kioskMenuPages = new HashMap<LockdownProfile, String>();

    private final SettingsStorage settingsStorage;
    private final Environment environment;
    private final MenuMarkupBuilder menuMarkupBuilder;

    /**
     * Both profiles are null until the first load. speedProfile stays null while speed lockdown is
     * disabled, so in that case getLockdownSpeedProfile reloads on every call and returns null.
     */
    private LockdownGeneralProfile genericProfile;
    private LockdownSpeedProfile speedProfile;

    @Inject
    public LockdownStorage(final Context context, final SettingsStorage settingsStorage, final Environment environment,
                           final MenuMarkupBuilder menuMarkupBuilder) {
        // The context is only null-checked; it is not stored.
        Assert.notNull(context, "context parameter can't be null.");
        Assert.notNull(settingsStorage, "settingsStorage parameter can't be null.");
        this.settingsStorage = settingsStorage;
        this.environment = environment;
        this.menuMarkupBuilder = menuMarkupBuilder;
    }

    public void setCurrentProfileId(LockdownProfile profile) {
        // Stores only the numeric id; getCurrentProfile maps it back to a profile object.
        settingsStorage.setValue(CURRENT_PROFILE, StorageValue.fromInt(profile.getId()));
    }

    /**
     * Retrieve state of Speed lockdown.
     *
     * @return <code>true</code> if enabled, <code>false</code> otherwise.
     */
    public boolean isSpeedLockdownEnabled() {
        return settingsStorage.getValue(SPEED_LOCKDOWN_ENABLED).getBoolean(false);
    }

    public List<String> getLaunchers() {
        // A missing key reads as an empty string. For example, "a;b" splits into [a, b].
        final String outString = settingsStorage.getValue(LAUNCHERS_KEY).getString(EMPTY);
        return StringUtils.splitForValidTokens(outString, SEPARATOR);
    }

    public void setLaunchers(final List<String> value) {
        // The reverse of getLaunchers: [a, b] is stored as "a;b".
        final String launchers = StringUtils.join(value, SEPARATOR);
        settingsStorage.setValue(LAUNCHERS_KEY, StorageValue.fromString(launchers));
    }

    public boolean isLockdownEnabled() {
        return settingsStorage.getValue(LOCKDOWN_STATE).getBoolean(false);
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("NN_NAKED_NOTIFY")
    public void setLockdownEnabled(boolean enabled) {
        // The flag is written before waiters are woken, so a woken thread reads the new value.
        settingsStorage.setValue(LOCKDOWN_STATE, StorageValue.fromBoolean(enabled));
        // notifyAll requires holding this monitor. Because loadLockdownProfiles is synchronized on
        // the same object, this step waits for any load in progress.
        synchronized (this) {
            notifyAll();
        }
    }

    public boolean isKioskSectionExists() {
        SettingsStorageSection kioskSection = settingsStorage.getSection(KIOSK_SECTION);
        // Returns true when the kiosk section has at least one entry, whatever its Enabled value
        // is.
        return kioskSection.size() != 0;
    }

    public LockdownProfile getCurrentProfile() {
        // Makes sure the cached profiles exist before the id is mapped to one of them.
        if (genericProfile == null) {
            loadLockdownProfiles();
        }

        // 2 is the id of the general profile
        int id = settingsStorage.getValue(CURRENT_PROFILE).getInteger(2);

        // A missing id defaults to the general profile. Any other stored id selects the speed
        // profile, which is null when speed lockdown is disabled.
        return (id == 2) ? getLockdownGeneralProfile() : getLockdownSpeedProfile();
    }

    private static float getSpeedInMetersPerSecond(final String nauticalMiles) {
        // The stored threshold is in knots. For example, "10" becomes 10 / 1.9438444, about 5.14
        // m/s.
        return Float.valueOf(nauticalMiles) / NAUTICAL_MILES_COEF;
    }

    private static int getTimeFromSettings(final StorageValue value) {
        // Missing or empty values give 0. A value with a colon is read as two-digit "HH:MM":
        // "07:30" passes hours 7 and minutes 30 to getSeconds. Any other value is parsed as a
        // plain integer, so "3600" gives 3600.
        String time = value.getString(null);
        int result = 0;
        if (!TextUtils.isEmpty(time)) {
            if (time.indexOf(':') != -1) {
                int hours = Integer.parseInt(time.substring(0, 2));
                // Minutes are taken from characters 3 and 4, which assumes a two-digit hour before
                // the colon.
                int minutes = Integer.parseInt(time.substring(3, MINUTES_END));
                result = DateTimeUtils.getSeconds(hours, minutes, 0);
            } else {
                result = Integer.valueOf(time);
            }
        }
        return result;
    }

    private LockdownSpeedProfile loadSpeedLockdownProfile() {
        SettingsStorageSection section = settingsStorage.getSection(SPEED_SECTION);

        boolean enabled = section.get(SPEED_ENABLED).getBoolean(false);
        // A missing threshold defaults to "0", which gives 0 m/s.
        float threshold = getSpeedInMetersPerSecond(section.get(SPEED_THRESHOLD).getString("0"));
        int engage = section.get(SPEED_ENGAGE).getInteger(0);
        int disengage = section.get(SPEED_DISENGAGE).getInteger(0);
        int startTime = getTimeFromSettings(section.get(SPEED_STARTTIME));
        int endTime = getTimeFromSettings(section.get(SPEED_ENDTIME));
        int state = section.get(SPEED_STATE).getInteger(0);
        String engageScript = section.get(SPEED_ENGAGE_SCRIPT).getString(null);
        // Script file names stay null when the keys are absent.
        String disengageScript = section.get(SPEED_DISENGAGE_SCRIPT).getString(null);

        List<LockdownMenuItem> items = loadMenuItems(section);

        // The menu items and the kiosk folder are passed along with every speed setting read
        // above.
        return new LockdownSpeedProfile(items, environment.getAppDataKioskFolder(), enabled, threshold, engage, disengage, startTime, endTime, state, engageScript, disengageScript);
    }

    private static List<LockdownMenuItem> loadMenuItems(SettingsStorageSection section) {
        List<LockdownMenuItem> items = new ArrayList<LockdownMenuItem>();
        // A missing count reads as 0, which gives an empty item list.
        int menuItemCount = section.get(MENU_COUNT).getInteger(0);
        for (int i = 0; i < menuItemCount; i++) {
            // Each MenuItemStorage reads the keys suffixed with this index.
            MenuItemStorage item = new MenuItemStorage(section, i);
            items.add(LockdownMenuItem.newItem(item.getName(), item.getUri(), item.getImage(), item.shouldAutoLaunch()));
        }
        return items;
    }

    public LockdownGeneralProfile getLockdownGeneralProfile() {
        if (genericProfile == null) {
            loadLockdownProfiles();
        }
        return genericProfile;
    }

    private LockdownGeneralProfile loadGeneralLockdownProfile() {
        // The general menu comes from the lockdown feature section, the same section that
        // isKioskSectionExists checks.
        SettingsStorageSection section = settingsStorage.getSection(KIOSK_SECTION);
        List<LockdownMenuItem> items = loadMenuItems(section);
        return new LockdownGeneralProfile(items, environment.getAppDataKioskFolder());
    }

    public LockdownSpeedProfile getLockdownSpeedProfile() {
        if (speedProfile == null) {
            loadLockdownProfiles();
        }
        return speedProfile;
    }

    /**
     * If the kiosk section is empty, nothing changes: the previously cached profiles and pages
     * stay in place.
     */
    public synchronized void loadLockdownProfiles() {
        if (isKioskSectionExists()) {
            genericProfile = loadGeneralLockdownProfile();
            // The speed profile is built only while speed lockdown is enabled; otherwise it is set
            // back to null.
            speedProfile = (isSpeedLockdownEnabled()) ? loadSpeedLockdownProfile() : null;

            // Cleared before rebuilding so that a speed profile that has since been disabled
            // leaves no page behind.
            kioskMenuPages.clear();

            // The array may hold a null speed profile, which is skipped by the check below.
            for (LockdownProfile p : new LockdownProfile[]{genericProfile, speedProfile}) {
                if (p != null) {
                    String menuMarkupHtml = menuMarkupBuilder.buildFromFile(p);
                    kioskMenuPages.put(p, menuMarkupHtml);
                }
            }
        }
    }

    public String getKioskMenuHtml(LockdownProfile currentProfile) {
        // Pages exist only after loadLockdownProfiles has run for this profile; otherwise the
        // fixed placeholder HTML is returned.
        String page = kioskMenuPages.get(currentProfile);
        if (page == null) {
            page = "<html><center><p>LockDown screen is not configured</p></html></center>";
        }
        return page;
    }

}
