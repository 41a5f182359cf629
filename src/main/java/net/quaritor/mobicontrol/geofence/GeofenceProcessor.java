/*
 * Turns the stored geofence configuration into running location monitoring, or tears it down when
 * no rules are configured. Start and stop work is posted to one background handler thread, so the
 * work runs in the order it was requested, and that handler is also given to the continuous
 * location provider. Schedule index 0 drives a location filter: each better fix is saved as the
 * last position and then checked against every continuous fence. Every other stored schedule is
 * registered with the Scheduler, each with its own listener, and all of them share one injected
 * LbsProvider. The continuousFences and periodicSchedules fields are replaced on each start and
 * read by the filter callback and by stop.
 */
package net.quaritor.mobicontrol.geofence;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.location.LbsProvider;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.processor.BaseNotifiableFeatureProcessor;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;
import net.quaritor.mobicontrol.schedule.Scheduler;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * Responsible for setting up and tearing down the geofence LBS provider.
 */
@Singleton
public class GeofenceProcessor extends BaseNotifiableFeatureProcessor {

    /**
     * Replaced on every start with the fences attached to schedule 0. It is null when that
     * schedule has no rules, and in that case the filter is not restarted.
     */
    private List<Fence> continuousFences = new ArrayList<>();
    /**
     * Holds the schedules registered by the last start, so that the next start or stop can remove
     * exactly those IDs from the Scheduler.
     */
    private List<GeofencePeriodicSchedule> periodicSchedules = new ArrayList<>();

    private static final String CONTINUOUS_FILTER_NAME = "Continuous_filter";
    private final Logger logger;
    private final GeofenceSettingsStorage geofenceSettingsStorage;
    private final Scheduler scheduler;
    private final GeofenceLocationFilter continuousLocationFilter;
    private final LbsProvider scheduledLbsProvider;
    private FenceHandler fenceHandler;
    private final Handler geoProcessorHandler;

    @Inject
    public GeofenceProcessor(GeofenceSettingsStorage storage, AdminContext deviceContext,
                             Scheduler scheduler, Provider<LbsProvider> schedulerLbsProvider,
                             Context appContext, SettingsStorage settingsStore, Logger log,
                             FenceHandler fenceHandler) {
        super(deviceContext);
        this.fenceHandler = fenceHandler;
        logger = log;
        geofenceSettingsStorage = storage;
        this.scheduler = scheduler;
        // The provider is resolved once, and this single instance is handed to every periodic
        // listener created later.
        scheduledLbsProvider = schedulerLbsProvider.get();
        // Must run before the continuous provider below is built, because that provider takes this
        // handler.
        geoProcessorHandler = getGeoHandler();

        GeoLbsProvider continuousLbsProvider = new GeoLbsProvider(appContext, geoProcessorHandler, log, settingsStore);
        // The filter calls handleBetterLocation when it picks a new best fix. getName identifies
        // this instance as the continuous filter.
        continuousLocationFilter = new GeofenceLocationFilter(continuousLbsProvider, log) {

            @Override
            protected void handleBetterLocation() {
                Location newLocation = getBestLocation();
                // Saving the position first means fences built later through getFenceById start
                // from this location via initLocation.
                getGeofenceSettingsStorage().setLastPosition(Geolocation.fromNative(newLocation));

                for (Fence fence : continuousFences) {
                    fenceHandler.handleLocationChangeForFence(newLocation, fence);
                }
            }

            @Override
            protected String getName() {
                return CONTINUOUS_FILTER_NAME;
            }
        };
    }

    protected GeofenceSettingsStorage getGeofenceSettingsStorage () {
        return this.geofenceSettingsStorage;
    }

    @Override
    protected void doApply() throws FeatureProcessorException {
        // A configuration counts only when the stored rule list has at least one entry. Otherwise
        // applying the feature behaves the same as a wipe.
        if (geofenceSettingsStorage.isGeofenceConfigured()) {
            startInternal();
            logger.debug("GeoProcessor: Applying Geofence");
        } else {
            doWipe();
        }
    }

    @Override
    protected void doWipe() throws FeatureProcessorException {
        stopInternal();
        logger.debug("GeoProcessor: Wiping Geofence");
    }

    private void startInternal() {
        // Returns at once. The work runs later on the geofence thread, queued behind any earlier
        // start or stop.
        geoProcessorHandler.post(new Runnable() {

            @Override
            public void run() {
                startContinuousSchedule();
                startPeriodicSchedules();
                logger.debug("[Geofence] listener registered");
            }
        });
    }

    private void startContinuousSchedule() {
        // get current geofence listeners (the continuous one at indx=0)
        continuousLocationFilter.stop();
        List<GeofenceRule> currRules = geofenceSettingsStorage.getGeofenceRulesForScheduleIdx(GeofenceSettingsStorage.CONTINUOUS_SCHEDULE_IDX);
        continuousFences = geofenceSettingsStorage.getAttachedFencesFromRules(currRules);

        // The filter was already stopped above, so when schedule 0 has no rules it stays off.
        if(currRules.size() > 0) {
            continuousLocationFilter.start();
        }
    }

    private void startPeriodicSchedules() {
        // first we stop all the periodic schedules from running anymore
        for(GeofencePeriodicSchedule schd : periodicSchedules) {
            // An IllegalStateException from remove is treated as the schedule not being
            // registered. The loop then goes on to the next schedule.
            try {
                scheduler.remove(schd.getId());
                logger.debug("[GeofenceProcessor][startPeriodicSchedules] schedule "+ schd.getId()
                            + " already exists in AlarmManager, it was removed.");
            } catch (IllegalStateException e) {
                logger.debug("[GeofenceProcessor][startPeriodicSchedules] schedule "+ schd.getId()
                        + " did not already exist in AlarmManager");
            }
        }

        // retrieve the schedules from settings storage
        periodicSchedules = geofenceSettingsStorage.getGeofencePeriodicSchedules();
        logger.debug("[GeofenceProcessor][startPeriodicSchedules] number of periodic schedules found: " + periodicSchedules.size());

        // Each schedule looks up its rules by its own index. For example, schedule 2 reads the
        // rule list stored for index 2, then the fences those rules reference, and registers a
        // listener holding just those fences.
        for(GeofencePeriodicSchedule schd : periodicSchedules) {
            List<GeofenceRule> ruleList = geofenceSettingsStorage.getGeofenceRulesForScheduleIdx(schd.getIdx());
            List<Fence> fences = geofenceSettingsStorage.getAttachedFencesFromRules(ruleList);
            scheduler.add(schd, new GeofencePeriodicScheduleListener(schd, scheduledLbsProvider, logger, fenceHandler, fences, geofenceSettingsStorage));
            logger.debug("[GeofenceProcessor][startPeriodicSchedules] schedule added:" + schd.getId());
        }
    }

    private void stopInternal() {
        // Runs on the same thread as startInternal's work. Because of that, a stop queued after a
        // start tears down whatever that start registered.
        geoProcessorHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("[Geofence] listener Unregistered");
                // Unlike the start path, this path checks exists before calling remove, so no
                // exception handling is needed. The stored last position is cleared last.
                continuousLocationFilter.stop();

                // shut down the periodic schedules
                if(periodicSchedules != null && periodicSchedules.size() > 0)
                    for(GeofencePeriodicSchedule schd : periodicSchedules)
                        if (scheduler.exists(schd.getId()))
                            scheduler.remove(schd.getId());

                // delete the last saved location
                geofenceSettingsStorage.resetLastPosition();
            }
        });
    }

    /**
     * Returns a handler running on its own daemon thread for receiving background location updates.
     *
     * @return background thread handler
     */
    private Handler getGeoHandler() {
        // A single dedicated looper thread serializes all start and stop work. Marking it as a
        // daemon means it does not keep the JVM alive.
        HandlerThread geoLocationUpdateThread = new HandlerThread("Continuous-Geofence-Thread");
        geoLocationUpdateThread.setDaemon(true);
        geoLocationUpdateThread.start();

        return new Handler(geoLocationUpdateThread.getLooper());
    }
}
