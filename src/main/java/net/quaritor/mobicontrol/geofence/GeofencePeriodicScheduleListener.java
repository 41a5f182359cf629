/*
 * Drives periodic geofence checks from a schedule. While the schedule is in its location-update
 * window, the filter collects fixes. On the next call outside that window, the filter stops and
 * the best fix is saved and checked against every fence. Fences are evaluated only here, not as
 * fixes arrive.
 */
package net.quaritor.mobicontrol.geofence;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.location.LbsProvider;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.schedule.ScheduleListener;
import net.quaritor.mobicontrol.util.Assert;

public class GeofencePeriodicScheduleListener implements ScheduleListener {
	private List<Fence> fences = new ArrayList<>();
	private final GeofencePeriodicSchedule periodicSchedule;
	private final Logger logger;
	private final FenceHandler fenceHandler;
	private final GeofenceLocationFilter locationFilter;
	private final GeofenceSettingsStorage geofenceSettingsStorage;

	public GeofencePeriodicScheduleListener(final GeofencePeriodicSchedule periodicGeofenceSchedule, final LbsProvider lbsProvider,
			final Logger logger,
			final FenceHandler fenceHandler, final List<Fence> fences, final GeofenceSettingsStorage geofenceSettingsStorage) {
		// A null or empty fence list is rejected at construction.
		Assert.isTrue((fences != null) && !fences.isEmpty(), "there must be at least one geofence rule");
		this.geofenceSettingsStorage = geofenceSettingsStorage;
		this.periodicSchedule = periodicGeofenceSchedule;
		this.logger = logger;
		this.fenceHandler = fenceHandler;

		this.fences = fences;

		// handleBetterLocation does nothing, so the filter only remembers the best fix. getName
		// returns the schedule id, which appears in the filter's log lines.
		locationFilter = new GeofenceLocationFilter(lbsProvider, logger) {
			@Override
			protected void handleBetterLocation() {
			}

			@Override
			protected String getName() {
				return periodicSchedule.getId();
			}
		};
	}

	protected GeofenceSettingsStorage getGeofenceSettingsStorage() {
		return geofenceSettingsStorage;
	}

	@Override
	public void onSchedule() {
		if (periodicSchedule.isOnLocationUpdateSchedule()) {
			locationFilter.start();
		} else {
			locationFilter.stop();

			// If no fix was kept, fences are not checked and their state stays unchanged.
			if (locationFilter.getBestLocation() != null) {
				// The last position is saved before any fence runs its rules.
				getGeofenceSettingsStorage().setLastPosition(Geolocation.fromNative(locationFilter.getBestLocation()));
				for (final Fence fence : fences) {
					fenceHandler.handleLocationChangeForFence(locationFilter.getBestLocation(), fence);
				}
			} else {
				logger.debug("[GeofencePeriodicScheduleListener][onSchedule] best location was null. skipping this scheduled event for schedule: "
						+ periodicSchedule.getId());
			}

		}
	}

	@Override
	public void onRemove() {
		logger.debug("[GeofencePeriodicSchedule][onRemove] removing schedule: " + periodicSchedule.getId());

		locationFilter.stop();

		logger.debug("[GeofencePeriodicSchedule][onRemove] unregistered schedule from LocationManager: " + periodicSchedule.getId());
	}
}
