/*
 * Persists time-sync and time-zone settings taken from a configuration message and reads them back
 * in the typed form the time-sync logic needs. storeFromConfigMessage copies each known key from a
 * KeyValueString into SettingsStorage through setOrSkipThisSetting. Keys missing from the message
 * are skipped, so values stored earlier survive a partial message. The getters decode stored
 * values and fall back to defaults: enum codes for the server and sync types, a sync timer
 * converted from Windows time to Unix time, and intervals stored in minutes converted to
 * milliseconds. Writers and readers must use the same section/key pair, or a stored value is never
 * found.
 */
package net.quaritor.mobicontrol.timesync;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.DateTimeUtils;
import net.quaritor.mobicontrol.util.KeyValueString;

public class TimeSyncStorage {
    private static final String TIME_SYNC_KEY_SERVER_TYPE               = "TimeSyncServerType";
    private static final String TIME_SYNC_KEY_DEPSERVER_TIMESYNC_TYPE   = "DepServerTimeSyncType";
    private static final String TIME_SYNC_KEY_SNTPSERVER1               = "DefaultSNTPServer";
    private static final String TIME_SYNC_KEY_SNTPSERVER2               = "SecondarySNTPServer";
    private static final String TIME_SYNC_KEY_AUTO_TIMESYNC             = "AutoTimeSync";
    private static final String TIME_SYNC_KEY_INTERVAL                  = "TimeSyncInterval";
    private static final String TIME_SYNC_KEY_ERROR_INTERVAL            = "TimeSyncErrorInterval";
    private static final String DEVICE_KEY_SYNC_TIMER = "SyncTimer";

    private static final String DEVICE_KEY_TZ_BIAS      = "TZ.Bias";
    private static final String DEVICE_KEY_TZ_STDBIAS   = "TZ.StdBias";
    private static final String DEVICE_KEY_TZ_STDDATE   = "TZ.StdDate";
    private static final String DEVICE_KEY_TZ_DSTBIAS   = "TZ.DstBias";
    private static final String DEVICE_KEY_TZ_DSTDATE   = "TZ.DstDate";
    private static final String DEVICE_KEY_TZ_STDNAME   = "TZ.StdName";
    private static final String DEVICE_KEY_TZ_DSTNAME   = "TZ.DstName";

    private static final String DEVICE_KEY_DST   = "Dst";

    private static final String DEVICE_SECTION  = "Device";
    private static final String INFO_SECTION    = "Info";

    public static final String INFO_KEY_TIMESYNC_ID = "TimeSyncID";

    /**
     * Prebuilt keys used by the getters; they must name the same section and key that
     * storeFromConfigMessage writes to.
     */
    private static final StorageKey DEVICE_KEY_SYNC_TIMER_KEY = StorageKey.forSectionAndKey(DEVICE_SECTION, DEVICE_KEY_SYNC_TIMER);
    private static final StorageKey SYNC_SERVER_TYPE_KEY = StorageKey.forSectionAndKey(INFO_SECTION, TIME_SYNC_KEY_SERVER_TYPE);
    private static final StorageKey TIME_SYNC_DS_TYPE_KEY = StorageKey.forSectionAndKey(INFO_SECTION, TIME_SYNC_KEY_DEPSERVER_TIMESYNC_TYPE);
    private static final StorageKey TIME_SYNC_SNTPSERVER1_KEY = StorageKey.forSectionAndKey(INFO_SECTION, TIME_SYNC_KEY_SNTPSERVER1);
    private static final StorageKey TIME_SYNC_SNTPSERVER2_KEY = StorageKey.forSectionAndKey(INFO_SECTION, TIME_SYNC_KEY_SNTPSERVER2);
    private static final StorageKey TIME_SYNC_INTERVAL_KEY = StorageKey.forSectionAndKey(INFO_SECTION, TIME_SYNC_KEY_INTERVAL);
    private static final StorageKey TIME_SYNC_ERROR_INTERVAL_KEY = StorageKey.forSectionAndKey(INFO_SECTION, TIME_SYNC_KEY_ERROR_INTERVAL);

    private final SettingsStorage storage;
    private final Logger logger;

    /**
     * Default interval in minutes, used when no interval or error interval has been stored.
     */
    private static final int DEFAULT_SYNC_INTERVAL = 60;


    @Inject
    public TimeSyncStorage(final SettingsStorage storage, final Logger logger){
        this.storage = storage;
        this.logger = logger;
    }

    /**
     * Each call is independent, so their order does not matter. The setting name in the message is
     * the same string as the stored key name. SyncTimer goes to the Device section and the others
     * to Info, while the TZ.* keys are parsed with StorageKey.fromString instead of being given an
     * explicit section.
     */
    public void storeFromConfigMessage(final KeyValueString settings){
        setOrSkipThisSetting(StorageKey.forSectionAndKey(DEVICE_SECTION, DEVICE_KEY_SYNC_TIMER), DEVICE_KEY_SYNC_TIMER, settings);
        setOrSkipThisSetting(StorageKey.forSectionAndKey(INFO_SECTION, TIME_SYNC_KEY_SERVER_TYPE), TIME_SYNC_KEY_SERVER_TYPE, settings);
        setOrSkipThisSetting(StorageKey.forSectionAndKey(INFO_SECTION, TIME_SYNC_KEY_DEPSERVER_TIMESYNC_TYPE), TIME_SYNC_KEY_DEPSERVER_TIMESYNC_TYPE, settings);
        setOrSkipThisSetting(StorageKey.forSectionAndKey(INFO_SECTION, TIME_SYNC_KEY_SNTPSERVER1), TIME_SYNC_KEY_SNTPSERVER1, settings);
        setOrSkipThisSetting(StorageKey.forSectionAndKey(INFO_SECTION, TIME_SYNC_KEY_SNTPSERVER2), TIME_SYNC_KEY_SNTPSERVER2, settings);
        setOrSkipThisSetting(StorageKey.forSectionAndKey(INFO_SECTION, TIME_SYNC_KEY_AUTO_TIMESYNC), TIME_SYNC_KEY_AUTO_TIMESYNC, settings);
        setOrSkipThisSetting(StorageKey.forSectionAndKey(INFO_SECTION, TIME_SYNC_KEY_INTERVAL), TIME_SYNC_KEY_INTERVAL, settings);
        setOrSkipThisSetting(StorageKey.forSectionAndKey(INFO_SECTION, TIME_SYNC_KEY_ERROR_INTERVAL), TIME_SYNC_KEY_ERROR_INTERVAL, settings);
        setOrSkipThisSetting(StorageKey.forSectionAndKey(INFO_SECTION, INFO_KEY_TIMESYNC_ID), INFO_KEY_TIMESYNC_ID, settings);
        setOrSkipThisSetting(StorageKey.forSectionAndKey(INFO_SECTION, DEVICE_KEY_DST), DEVICE_KEY_DST, settings);
        setOrSkipThisSetting(StorageKey.fromString(DEVICE_KEY_TZ_BIAS), DEVICE_KEY_TZ_BIAS, settings);
        setOrSkipThisSetting(StorageKey.fromString(DEVICE_KEY_TZ_STDBIAS), DEVICE_KEY_TZ_STDBIAS, settings);
        setOrSkipThisSetting(StorageKey.fromString(DEVICE_KEY_TZ_STDDATE), DEVICE_KEY_TZ_STDDATE, settings);
        setOrSkipThisSetting(StorageKey.fromString(DEVICE_KEY_TZ_DSTBIAS), DEVICE_KEY_TZ_DSTBIAS, settings);
        setOrSkipThisSetting(StorageKey.fromString(DEVICE_KEY_TZ_DSTDATE), DEVICE_KEY_TZ_DSTDATE, settings);
        setOrSkipThisSetting(StorageKey.fromString(DEVICE_KEY_TZ_STDNAME), DEVICE_KEY_TZ_STDNAME, settings);
        setOrSkipThisSetting(StorageKey.fromString(DEVICE_KEY_TZ_DSTNAME), DEVICE_KEY_TZ_DSTNAME, settings);

    }

    private void setOrSkipThisSetting(final StorageKey storageKey, final String keyInSettings,final KeyValueString settings){
        // A null value means the message lacks this setting; any non-null value, even an empty
        // one, overwrites what is stored.
        String value = settings.getString(keyInSettings);
        if(value != null){
            StorageValue storageValue = StorageValue.fromString(value);
            storage.setValue(storageKey, storageValue);
        }
    }

    public ServerType getServerType(){
        // An absent value falls back to UNKNOWN's integer code before fromInt maps the number back
        // to a ServerType.
        int val = storage.getValue(SYNC_SERVER_TYPE_KEY).getInteger(ServerType.UNKNOWN.toInt());
        return ServerType.fromInt(val);
    }

    public long getTimeToSync(){
        // An absent timer is read as 0 before the Windows-to-Unix time conversion is applied.
        return DateTimeUtils.convertWindowsTimeToUnixTime(storage.getValue(DEVICE_KEY_SYNC_TIMER_KEY).getLong(0L));
    }

    public boolean needToUpdateTimeZone(){
        // Only the two SYNC_TIME_ZONE_* types return true; an absent value uses UNKNOWN's code and
        // any other type returns false.
        TimeSyncType type = TimeSyncType.fromInt(storage.getValue(TIME_SYNC_DS_TYPE_KEY).getInteger(TimeSyncType.UNKNOWN.toInt()));
        return type == TimeSyncType.SYNC_TIME_ZONE_DS || type == TimeSyncType.SYNC_TIME_ZONE_SNTP;
    }

    public String getPrimarySntpServer(){
        // Null when no primary SNTP server has been stored; the secondary getter behaves the same
        // way.
        return storage.getValue(TIME_SYNC_SNTPSERVER1_KEY).getString(null);
    }
    public String getSecondarySntpServer(){
        return storage.getValue(TIME_SYNC_SNTPSERVER2_KEY).getString(null);
    }

    // Interval is stored in minutes
    public long getSyncTimePeriod(){
        // The stored minutes are multiplied by 60 to get seconds before the millisecond
        // conversion. With nothing stored, 60 minutes × 60 gives 3600 seconds, which is then
        // converted to milliseconds.
        return DateTimeUtils.convertSecondsToMilliseconds(storage.getValue(TIME_SYNC_INTERVAL_KEY).getLong(DEFAULT_SYNC_INTERVAL) * 60L);
    }

    public long getSyncTimeOnErrorPeriod(){
        // Uses the same minutes-to-seconds step and the same 60-minute default as the regular sync
        // period.
        return DateTimeUtils.convertSecondsToMilliseconds(storage.getValue(TIME_SYNC_ERROR_INTERVAL_KEY).getLong(DEFAULT_SYNC_INTERVAL) * 60L);
    }

    public String getTimeZoneDisplayName(){
        // Reads the same TZ.StdName key that storeFromConfigMessage writes, and returns null if it
        // was never received.
        return storage.getValue(StorageKey.fromString("TZ.StdName")).getString(null);
    }

    public String getTimeZoneId(){
        // The time-zone id is taken from the TZ.DstName key, not from a separate id key.
        return storage.getValue(StorageKey.fromString("TZ.DstName")).getString(null);
    }

}
