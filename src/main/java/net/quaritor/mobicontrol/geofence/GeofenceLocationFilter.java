package net.quaritor.mobicontrol.geofence;

import android.location.Location;

import net.quaritor.mobicontrol.location.LbsProvider;
import net.quaritor.mobicontrol.location.LbsProviderClient;
import net.quaritor.mobicontrol.location.LocationEvent;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Keeps the best fix seen while started and calls handleBetterLocation each time it improves.
 */
public abstract class GeofenceLocationFilter implements LbsProviderClient {
	/**
	 * 45 s is the age gap that overrides accuracy. 75 m is the largest accuracy loss tolerated
	 * from the same provider.
	 */
	private static final long SIGNIFICANT_TIME = 45000L;
	private static final int ACCURACY_THRESHOLD = 75;
	private final Logger logger;
	private final LbsProvider lbsProvider;
	private boolean isStarted = false;

	private Location bestLocation;

	protected GeofenceLocationFilter(final LbsProvider lbsProvider, final Logger logger) {
		this.logger = logger;
		this.lbsProvider = lbsProvider;
	}

	@Override
	public void onLocationChanged(final LocationEvent locationEvent) {
		final Location location = locationEvent.getLocation();
		logger.debug("[GeofenceLocationFilter][onLocationChanged] filter:" + getName() + " location: " + location);

		// Fixes are ignored unless started. bestLocation is never cleared, so a fix from an
		// earlier run competes with new ones.
		if (isStarted && isBetterLocation(location)) {
			logger.debug("[GeofenceLocationFilter][onLocationChanged] location is better for filter:" + getName());
			bestLocation = location;
			handleBetterLocation();
		}
	}

	protected boolean isBetterLocation(final Location location) {
		// A new location is always better than no location
		if (bestLocation == null) {
			return true;
		}

		// Check whether the new location fix is newer or older
		final long timeDelta = location.getTime() - bestLocation.getTime();
		// For example, a fix 50 s newer wins whatever its accuracy.
		final boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_TIME;
		final boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_TIME;
		final boolean isNewer = timeDelta > 0;

		final boolean isBetter;
		// If it's been more than the significant time since the current location, use
		// the new location because the user has likely moved.
		if (isSignificantlyNewer) {
			isBetter = true;
			// If the new location is older by more than the significant time, it must be
			// worse
		} else if (isSignificantlyOlder) {
			isBetter = false;
		} else {

			// Check whether the new location fix is more or less accurate
			final int accuracyDelta = (int) (location.getAccuracy() - bestLocation.getAccuracy());
			final boolean isLessAccurate = accuracyDelta > 0;
			final boolean isMoreAccurate = location.getAccuracy() < bestLocation.getAccuracy();

			final boolean isSignificantlyLessAccurate = accuracyDelta > ACCURACY_THRESHOLD;

			// Check if the old and new location are from the same provider
			final boolean isFromSameProvider = isSameProvider(location.getProvider(), bestLocation.getProvider());

			// Determine location quality using a combination of timeliness and
			// accuracy
			if (isMoreAccurate) {
				isBetter = true;
			} else if (isNewer && !isLessAccurate) {
				isBetter = true;
			} else {
				// Reached only for a less accurate fix. It wins if it is newer, from the same
				// provider and at most 75 m worse. For example, going from 20 m to 90 m passes,
				// but going to 100 m does not.
				isBetter = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
			}
		}
		return isBetter;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(final String provider1, final String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	public void start() {
		lbsProvider.start(this);
		isStarted = true;
	}

	public void stop() {
		// The flag is cleared before the provider stops, so no fix is accepted once stopping
		// begins.
		isStarted = false;
		lbsProvider.stop();
	}

	protected abstract String getName();

	protected abstract void handleBetterLocation();

	public Location getBestLocation() {
		return bestLocation;
	}
}
