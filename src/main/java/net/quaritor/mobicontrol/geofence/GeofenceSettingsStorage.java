/*
 * Reads and writes the geofence configuration kept in SettingsStorage, and parses it into
 * GeofenceRule, Fence and GeofencePeriodicSchedule objects. Rules, fences, schedules and
 * per-schedule rule lists live under indexed keys in the "Geofencing" section, and the last known
 * position lives in the agent section. Rule values are pipe-delimited, while lists and fence
 * coordinates are comma-delimited. Most parsing steps let NumberFormatException and index errors
 * propagate. The exception is getLastPosition, which logs and deletes an unparsable value.
 */
package net.quaritor.mobicontrol.geofence;

import com.google.inject.Inject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.KeyValueString;

import org.jetbrains.annotations.Nullable;

/**
 * class to store geofence parameters from Console save on disk, so when service
 * starts up it can know what to do to be configured back to where it was
 * before.
 * 
 */
public class GeofenceSettingsStorage {
	
	private final SettingsStorage settingsStorage;
	private final Logger logger;

	public static final String SECTION_GEOFENCE = "Geofencing";
	public static final String FENCE_KEY_NAME = "F";
	public static final String RULE_KEY_NAME = "A";
	public static final String LAST_GEOLOCATION_KEY_NAME = "LastGeolocation";
	public static final String SECTION_GEOFENCE_AGENT = "Geofencing-Agent";
	public static final String RULE_LIST_KEY_NAME = "CurrentAlerts";
	public static final String CURRENT_SCHEDULES_KEY_NAME = "CurrentSchedules";
	public static final String CURRENT_RULES_KEY_NAME = "CurrentRules";
	public static final String SCHEDULE_KEY_NAME = "S_Android";
	public static final String SCHEDULE_ALERTS_KEY_NAME = "ScheduleAlerts";
	/**
	 * A rule fires on fence exit when the first character of its stored value equals this code.
	 */
	private static final String EXIT_EVENT_CODE = "7";
	private static final String PIPE_DELIMITER = "|";
	private static final String RULE_SEQUENCE_ID_PREFIX = "SEQ=";
	private static final String COMMA_DELIMITER = ",";
	public static final int CONTINUOUS_SCHEDULE_IDX = 0;
	/**
	 * Produces at most six fraction digits, with trailing zeros dropped.
	 */
	public static final String LAT_LON_FORMAT = "###.######";
	private static final String SEMICOLON_DELIMITER = ";";

	private static final StorageKey LAST_LOCATION_KEY = new StorageKey(SECTION_GEOFENCE_AGENT, LAST_GEOLOCATION_KEY_NAME);
	private static final StorageKey CURRENT_RULES = new StorageKey(SECTION_GEOFENCE, CURRENT_RULES_KEY_NAME);
	private static final StorageKey RULE_LIST_KEY = new StorageKey(SECTION_GEOFENCE, RULE_LIST_KEY_NAME);
	private static final StorageKey CURRENT_SCHEDULES = new StorageKey(SECTION_GEOFENCE, CURRENT_SCHEDULES_KEY_NAME);
	
	/**
	 * The gap in milliseconds between the Windows FILETIME epoch and the Unix epoch.
	 */
	public static final long FILETIME_EPOCH_DIFF = 11644473600000L;
	/**
	 * FILETIME counts in 100-nanosecond ticks, so dividing a tick count by 10000 gives
	 * milliseconds.
	 */
	public static final long TEN_THOUSAND = 10000;
	private static final long MILLIS = 1000;
    private static final String DEFAULT_VALUE = "";
	/**
	 * The length of the one-character prefix stripped from each rule name before its number is
	 * parsed.
	 */
	private static final int ONE = 1;

	/**
	 * Creates new persistent store for Geofence settings.
	 * 
	 * @param settingsStorage
	 *            internal storage for settings.
	 * @param logger
	 *            tier that perform logging operations.
	 */
	@Inject
	public GeofenceSettingsStorage(final SettingsStorage settingsStorage, final Logger logger) {
		Assert.notNull(settingsStorage, "Settings Storage can't be null");
		Assert.notNull(logger, "logger parameter can't be null.");
		this.settingsStorage = settingsStorage;
		this.logger = logger;
	}

	/**
	 * @return list of the Console Rules currently associated with one schedule
	 */
	public List<GeofenceRule> getGeofenceRulesForScheduleIdx(int scheduleIdx) {
		List<GeofenceRule> returnList = new ArrayList<GeofenceRule>();
		String listOfRuleIds = settingsStorage.getValue(
				StorageKey.forSectionKeyIndex(SECTION_GEOFENCE, SCHEDULE_ALERTS_KEY_NAME, scheduleIdx)).getString(null);
		if (!isNullOrEmpty(listOfRuleIds)) {
			// The list holds prefixed rule names, for example "A3, A5". After trim and
			// substring(1), these give rules 3 and 5. The prefix is dropped whatever character it
			// is.
			String[] splitRuleIds = listOfRuleIds.split(COMMA_DELIMITER);
			for (String ruleName : splitRuleIds) {
				int ruleIdx = Integer.parseInt(ruleName.trim().substring(ONE));
				// The fence, the exit flag and the script name each re-read the same stored rule
				// value.
				int fenceIdx = getGeofenceForRule(ruleIdx);
				Boolean eventOnFenceExit = isEventOnFenceExit(ruleIdx);
				String scriptFile = getScriptFileNameForRule(ruleIdx);
				returnList.add(new GeofenceRule(ruleIdx, fenceIdx, eventOnFenceExit, scriptFile));
			}
		}

		return returnList;
	}

	private static boolean isNullOrEmpty(String listOfRuleIds) {
		// A value made only of whitespace counts as empty.
		return listOfRuleIds == null || listOfRuleIds.trim().length() == 0;
	}

	/**
	 * @return current list of GeofencePeriodicSchedules
	 */
	public List<GeofencePeriodicSchedule> getGeofencePeriodicSchedules() {
		List<GeofencePeriodicSchedule> returnList = new ArrayList<GeofencePeriodicSchedule>();
		for (Integer currSchdIdx : getCurrentSchedulesIndices()) {
			// Index 0 is the continuous schedule, which GeofenceProcessor reads separately through
			// getGeofenceRulesForScheduleIdx.
			if (currSchdIdx.intValue() == CONTINUOUS_SCHEDULE_IDX) {
				// the continuous schedule is handled separately, not as a periodic schedule
			} else {
				String schdParams = settingsStorage.getValue(
						StorageKey.forSectionKeyIndex(SECTION_GEOFENCE, SCHEDULE_KEY_NAME, currSchdIdx)).getString(null);
				if (isNullOrEmpty(schdParams)) {
					logger.error("[GeofenceSettingStorage][getGeofencePeriodicSchedules] schedule %d had no parameters! This schedule is being ignored",
							currSchdIdx);
				} else {
					// Expects "start,end,period", where start and end are FILETIME ticks and
					// period is in seconds; a period of "60" becomes 60000 ms. A value with fewer
					// than three fields throws ArrayIndexOutOfBoundsException.
					String[] schdParamArray = schdParams.split(COMMA_DELIMITER);
					long startTimeMillis = getJavaTimeInMillis(schdParamArray[0]);
					long endTimeMillis = getJavaTimeInMillis(schdParamArray[1]);
					long timePeriod = Long.parseLong(schdParamArray[2]) * MILLIS;
					returnList.add(new GeofencePeriodicSchedule(currSchdIdx.intValue(), startTimeMillis, endTimeMillis,
							timePeriod, logger));
				}
			}
		}
		return returnList;
	}

	private long getJavaTimeInMillis(String filetimeInNanosString) {
		// The cast applies to the parsed double before the division. For example,
		// "116444736000000000" becomes 11644473600000 after dividing by 10000, and subtracting the
		// epoch gap then gives 0.
		return ((long)Double.parseDouble(filetimeInNanosString)/TEN_THOUSAND) - FILETIME_EPOCH_DIFF;
	}

	private List<Integer> getCurrentSchedulesIndices() {
		List<Integer> returnList = new ArrayList<Integer>();
		String schedulesList = settingsStorage.getValue(CURRENT_SCHEDULES).getString(null);
		if (!isNullOrEmpty(schedulesList)) {
			String[] schedulesIdxArray = schedulesList.split(COMMA_DELIMITER);
			for (String schdIdx : schedulesIdxArray) {
				// Entries are parsed without trimming, so "1, 2" throws NumberFormatException on "
				// 2".
				returnList.add((Integer.parseInt(schdIdx)));
			}
		}
		return returnList;
	}

	/**
	 * @return the fence id associated with the given rule id
	 */
	public int getGeofenceForRule(int ruleId) {
		String ruleSetting = settingsStorage.getValue(StorageKey.forSectionKeyIndex(SECTION_GEOFENCE, RULE_KEY_NAME, ruleId)).getString();
		int firstPipeIdx = ruleSetting.indexOf(PIPE_DELIMITER);
		// Reads the fence ID between the first and second pipes. For "7|12|run.js", firstPipeIdx
		// is 1, the next pipe is at 4, and substring(2, 4) gives 12. With no second pipe, indexOf
		// returns -1 and substring throws.
		return Integer.parseInt(ruleSetting.substring(firstPipeIdx + 1, ruleSetting.indexOf(PIPE_DELIMITER, firstPipeIdx + 1)));
	}

	public Fence getFenceById(int fenceIdx) {
		Fence fence = new Fence(fenceIdx);
		String[] doubleStrings = settingsStorage.getValue(StorageKey.forSectionKeyIndex(SECTION_GEOFENCE, FENCE_KEY_NAME, fenceIdx)).getString().split(
				COMMA_DELIMITER);
		// Coordinates are consumed two at a time. An odd count makes c + 1 run past the array and
		// throw.
		for (int c = 0; c < doubleStrings.length; c += 2) {
			fence.add(Double.parseDouble(doubleStrings[c]), Double.parseDouble(doubleStrings[c + 1]));
		}
		// The fence is seeded with the stored last position, which may be null.
		fence.initLocation(getLastPosition());
		return fence;
	}
	
	public int getNumberOfGeofenceRules() {
		String ruleList = settingsStorage.getValue(RULE_LIST_KEY).getString(DEFAULT_VALUE);
		// Counts the comma-separated entries: "A1,A2" gives 2. Trailing empty entries are dropped
		// by split.
		return isNullOrEmpty(ruleList) ? 0 : ruleList.split(",").length;
	}

	@Nullable
    public Geolocation getLastPosition() {
        Geolocation geolocation = null;
        String lastLocationCoords = settingsStorage.getValue(LAST_LOCATION_KEY).getString(null);

        if (lastLocationCoords == null) {
            logger.debug("[Geofence]Last Coordinate was not found in settings storage.");
        } else {
            // The separator is a semicolon, matching the format written by setLastPosition.
            int commaIdx = lastLocationCoords.indexOf(SEMICOLON_DELIMITER);

            if (commaIdx == -1) {
                logger.warn("[Geofence]Couldn't parse last location");
                // A malformed value is deleted. Later reads then log "not found" instead of
                // failing to parse the same value again.
                settingsStorage.deleteKey(LAST_LOCATION_KEY);
            } else {
                try {
                    double lat = Double.parseDouble(lastLocationCoords.substring(0, commaIdx).trim());
                    double lon = Double.parseDouble(lastLocationCoords.substring(commaIdx + 1).trim());
                    logger.debug("[Geofence]Last Coordinate was " + lat + " " + lon);
                    geolocation = new Geolocation(lat, lon);
                } catch (NumberFormatException ex) {
                    logger.warn("[Geofence]Couldn't parse last location", ex);
                    settingsStorage.deleteKey(LAST_LOCATION_KEY);
                }
            }
        }
        return geolocation;
    }

	public void resetLastPosition() {
		settingsStorage.deleteKey(LAST_LOCATION_KEY);
		logger.debug("[Geofence]Last Coordinate is deleted");
	}

	public void setLastPosition(Geolocation geolocation) {
		Assert.notNull(geolocation, "geolocation parameter can't be null.");

		// Transform the last geolocation into a string and save it to settings storage:
		DecimalFormat df = new DecimalFormat(LAT_LON_FORMAT, DecimalFormatSymbols.getInstance(Locale.US));
		StringBuilder storageSB = new StringBuilder(df.format(geolocation.getLatitude()));
		storageSB.append(SEMICOLON_DELIMITER).append(df.format(geolocation.getLongitude()));
		settingsStorage.setValue(LAST_LOCATION_KEY, StorageValue.fromString(storageSB.toString()));
		logger.debug("[Geofence]Last Coordinate is set: " + storageSB.toString());
	}

	public Boolean isEventOnFenceExit(int ruleId) {
		String setValue = settingsStorage.getValue(StorageKey.forSectionKeyIndex(GeofenceSettingsStorage.SECTION_GEOFENCE, RULE_KEY_NAME, ruleId))
				.getString();
       // Compares only the first character. An empty stored value makes substring throw.
       return setValue.substring(0, 1).compareTo(EXIT_EVENT_CODE) == 0;
	}

    public String getScriptFileNameForRule(int ruleId) {
        final String scriptSetting = settingsStorage.getValue(
            StorageKey.forSectionKeyIndex(
                GeofenceSettingsStorage.SECTION_GEOFENCE,
                RULE_KEY_NAME, ruleId)).getString();
        // Takes the text after the last pipe: "7|12|run.js" gives "run.js". With no pipe,
        // lastIndexOf returns -1 and the whole value is returned.
        return scriptSetting.substring(scriptSetting.lastIndexOf(PIPE_DELIMITER) + 1);
    }

	public KeyValueString getSnapshotSequenceIds() {
		String value = settingsStorage.getValue(CURRENT_RULES).getString(DEFAULT_VALUE);
		final KeyValueString snapshotFormat;
		// An absent CurrentRules value yields an empty KeyValueString without reading the section.
		if(DEFAULT_VALUE.equals(value)) {
			snapshotFormat = new KeyValueString();
		} else {
			SettingsStorageSection section = settingsStorage.getSection(SECTION_GEOFENCE);
			String[] split = value.split(COMMA_DELIMITER);
			snapshotFormat = new KeyValueString();
			for (String key : split) {
				final String sequenceId = section.get(key).getString(DEFAULT_VALUE);
				// Strips the "SEQ=" prefix by length alone, without checking that the prefix is
				// really there: "SEQ=42" gives "42". A value of four characters or fewer, such as
				// "SEQ=", is kept whole.
				snapshotFormat.addString(key, sequenceId.substring(sequenceId.length() <= RULE_SEQUENCE_ID_PREFIX.length() ? 0 : RULE_SEQUENCE_ID_PREFIX.length()));
			}
		}
		
		return snapshotFormat;
	}
	
	public boolean isGeofenceConfigured () {
		// Configuration is judged only by the CurrentAlerts list, not by whether any schedule
		// exists.
		return getNumberOfGeofenceRules() > 0;
	}
	public List<Fence> getAttachedFencesFromRules(List<GeofenceRule> rules) {
		List<Fence> fenceList = null;
		// A null or empty rule list returns null, not an empty list.
		if (rules != null && !rules.isEmpty()) {
			Map<Integer, Fence> uniqueFenceList = new HashMap<>();
			for (GeofenceRule rule : rules) {
				// Fences are deduplicated by ID, so two rules on fence 4 share one Fence object
				// carrying both rules. The order of the returned list follows HashMap iteration.
				Fence storedFence = uniqueFenceList.get(rule.getFenceId());
				if (storedFence == null) {
					// we create the new fence and associate it to the uniqueFenceList hashMap.
					storedFence = getFenceById(rule.getFenceId());
					uniqueFenceList.put(rule.getFenceId(), storedFence);
				}
				storedFence.addRule(rule);
			}

			fenceList = new ArrayList<>(uniqueFenceList.values());
		}
		return fenceList;
	}
}
