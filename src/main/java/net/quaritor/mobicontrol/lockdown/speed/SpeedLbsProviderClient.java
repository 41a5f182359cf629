/*
 * Switches the lockdown between a speed profile and the general profile, based on GPS speed within
 * a daily time window. Each location event goes through processPosition, which loads the profiles
 * and limits on the first fix, then calls detectSpeedMode or detectNormalMode depending on the
 * current mode. Both detectors share startTime. They switch profile and run the matching script
 * only after the speed has stayed on one side of the threshold for longer than the engage or
 * disengage delay. Leaving the time window while in speed mode returns straight to the general
 * profile, with no script.
 */
package net.quaritor.mobicontrol.lockdown.speed;

import android.location.Location;

import com.google.inject.Inject;

import java.io.File;
import java.sql.Time;

import net.quaritor.mobicontrol.location.LbsProviderClient;
import net.quaritor.mobicontrol.location.LocationEvent;
import net.quaritor.mobicontrol.lockdown.LockDownException;
import net.quaritor.mobicontrol.lockdown.LockdownGeneralProfile;
import net.quaritor.mobicontrol.lockdown.LockdownManager;
import net.quaritor.mobicontrol.lockdown.LockdownProfile;
import net.quaritor.mobicontrol.lockdown.LockdownStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.schedule.TimeService;
import net.quaritor.mobicontrol.script.ScriptFile;
import net.quaritor.mobicontrol.script.ScriptFileExecutor;
import net.quaritor.mobicontrol.util.DateTimeUtils;
import net.quaritor.mobicontrol.util.Environment;

public class SpeedLbsProviderClient implements LbsProviderClient {
    /**
     * Location speeds are in meters per second, so 10 m/s is logged as 36 km/h.
     */
    private static final float KM_PER_HOUR_COEF = 3.6f;
    private final LockdownManager manager;
    private final Logger logger;
    private final TimeService timeService;
    private final LockdownStorage lockdownStorage;
    private final Environment environment;
    /**
     * Window bounds, compared against the time of day as computed by DateTimeUtils.getSeconds in
     * inTimeWindow.
     */
    private long beginTime;
    private long endTime;
    /**
     * Delays compared against differences of timeService times measured from startTime.
     */
    private long engageTime;
    private long disengageTime;
    /**
     * Nothing in this class clears this flag, so the profile values are read only once, on the
     * first fix.
     */
    private boolean isInitialized;
    /**
     * These flags mark whether a countdown toward speed mode or toward normal mode is running.
     * Both countdowns use the one startTime.
     */
    private boolean startEngaging;
    private boolean startDisengaging;
    private boolean speedMode;
    private long startTime;
    private float speedThreshold;
    private LockdownSpeedProfile speedProfile;
    private LockdownGeneralProfile generalProfile;
    private ScriptFileExecutor scriptFileExecutor;

    @Inject
    public SpeedLbsProviderClient(TimeService timeService, LockdownStorage lockdownStorage, LockdownManager manager, Logger logger,
                                  Environment environment, @ScriptFile ScriptFileExecutor scriptFileExecutor) {
        this.manager = manager;
        this.logger = logger;
        this.timeService = timeService;
        this.lockdownStorage = lockdownStorage;
        this.environment = environment;
        this.scriptFileExecutor = scriptFileExecutor;
    }

    @Override
    public void onLocationChanged(final LocationEvent location) {
        if (location != null) {
            Location position = location.getLocation();
            processPosition(position);
        }
    }

    private void processPosition(final Location location) {
        // Profiles and limits are loaded before the null check, so even a fix without a position
        // triggers the one-time load.
        if (!isInitialized) {
            generalProfile = lockdownStorage.getLockdownGeneralProfile();
            speedProfile = lockdownStorage.getLockdownSpeedProfile();
            speedThreshold = speedProfile.getSpeedThreshold();
            engageTime = speedProfile.getEngageInMili();
            disengageTime = speedProfile.getDisengageMili();
            beginTime = speedProfile.getStartTime();
            endTime = speedProfile.getEndTime();
            isInitialized = true;
        }

        if (location != null) {
            long currentTime = timeService.getCurrentTime();
            if (inTimeWindow(currentTime)) {
                float speed = location.getSpeed();
                logger.info("[SpeedLbsProviderClient][processPosition] speed[%f] km per hour, speedMode[%s] ",
                        convertToKmPerHours(speed),
                        speedMode);
                if (speedMode) {
                    detectNormalMode(speed, currentTime);
                } else {
                    detectSpeedMode(speed, currentTime);
                }
            } else {
                // Outside the window, an active speed mode ends at once with no delay and no
                // disengage script. Pending countdown flags are left as they are.
                if (speedMode) {
                    applyLockdownProfile(generalProfile);
                    speedMode = false;
                }
            }
        }
    }

    private float convertToKmPerHours(final float speed) {
        return KM_PER_HOUR_COEF * speed;
    }

    /**
     * Only the time of day counts, in the default time zone that Time's getters use. Both bounds
     * are exclusive, and a begin that is not below the end never matches, so a window cannot span
     * midnight.
     */
    private boolean inTimeWindow(final long currentTime) {
        Time time = new Time(currentTime);
        int timeInSeconds = DateTimeUtils.getSeconds(time.getHours(), time.getMinutes(), time.getSeconds());
        return (timeInSeconds > beginTime) && (timeInSeconds < endTime);
    }

    /**
     * Any fix above the threshold cancels the countdown, so the speed must stay at or below it the
     * whole time. Example: with a 60000 ms delay, a slow fix at t=0 starts the count and a slow
     * fix at t=61000 switches back. A fast fix at t=30000 would restart the count from the next
     * slow fix instead.
     */
    private void detectNormalMode(final float speed, final long currentTime) {
        boolean shouldContinue = speed <= speedThreshold;

        if (!shouldContinue) {
            startDisengaging = false;
            return;
        }

        if (!startDisengaging) {
            startTime = currentTime;
            startDisengaging = true;
            logger.warn("[SpeedLbsProviderClient][detectNormalMode][disengage in %d milisec]", disengageTime);
        } else {
            // The switch happens on the first fix after the delay has passed, because nothing runs
            // between fixes.
            if (speedMode && ((currentTime - startTime) > disengageTime)) {
                applyLockdownProfile(generalProfile);
                executeScript(speedProfile.getDisengegeScriptName());
                logger.warn("[SpeedLbsProviderClient][detectNormalMode][normal mode]");
                speedMode = false;
                startDisengaging = false;
                startEngaging = false;
            }
        }
    }

    /**
     * Mirrors detectNormalMode with a strict greater-than, so a speed exactly at the threshold
     * counts as normal and never starts engaging.
     */
    private void detectSpeedMode(final float speed, final long currentTime) {
        boolean shouldContinue = speed > speedThreshold;
        if (!shouldContinue) {
            startEngaging = false;
            return;
        }

        if (!startEngaging) {
            startTime = currentTime;
            startEngaging = true;
            logger.warn("[SpeedLbsProviderClient][detectSpeedMode][engage %d milisec]", engageTime);
        } else {
            if (!speedMode && ((currentTime - startTime) > engageTime)) {
                applyLockdownProfile(speedProfile);
                executeScript(speedProfile.getEngageScriptName());
                logger.warn("[SpeedLbsProviderClient][detectSpeedMode][speed mode]");
                speedMode = true;
                // Clearing both flags makes the next countdown in either direction start fresh
                // from its own first fix.
                startEngaging = false;
                startDisengaging = false;
            }
        }
    }

    /**
     * A null name skips execution. Any other name is resolved as a file inside the kiosk data
     * folder.
     */
    private void executeScript(final String script) {
        logger.debug("[SpeedLbsProviderClient][executeScript] - begin - %s", script);
        if (script != null) {
            logger.info("[SpeedLbsProviderClient][executeScript] - executing script.");
            scriptFileExecutor.execute(new File(environment.getAppDataKioskFolder(), script));
        } else {
            logger.info("[SpeedLbsProviderClient][executeScript] - script name is null.");
        }

        logger.debug("[SpeedLbsProviderClient][executeScript] - end");
    }

    /**
     * A failed switch is logged and swallowed, and callers still update speedMode and run the
     * script afterwards.
     */
    private void applyLockdownProfile(final LockdownProfile profile) {
        try {
            manager.switchProfile(profile);
        } catch (LockDownException e) {
            logger.error("Exception ", e);
        }
    }
}
