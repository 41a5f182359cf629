/*
 * Registers GPS and network location listeners with the Android LocationManager when started and
 * removes them when stopped. GPS uses a mock provider when useMock() is true. Network updates are
 * requested only if the device reports the location feature and a network provider exists. A
 * missing provider is logged, and the other one is still started.
 */
package net.quaritor.mobicontrol.geofence;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Handler;

import net.quaritor.mobicontrol.location.BaseLbsProvider;
import net.quaritor.mobicontrol.location.LocationBasedListener;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;

public class GeoLbsProvider extends BaseLbsProvider {
	/**
	 * Network fixes arrive at most once every 5 s and only after the device moves 50 m.
	 */
	private static final float MIN_DISTANCE_FOR_CONTINUOUS_NETWORK_UPDATES = 50.0f;
	private static final long MIN_PERIOD_FOR_CONTINUOUS_NETWORK_UPDATES = 5000l;

	/**
	 * GPS fixes arrive at most once per second, with no distance filter.
	 */
	private static final float MIN_DISTANCE_FOR_CONTINUOUS_GPS_UPDATES = 0.0f;
	private static final long MIN_PERIOD_FOR_CONTINUOUS_GPS_UPDATES = 1000l;

	/**
	 * Only stopInternal uses this field; startInternal gets its manager from getLocationManager().
	 */
	private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

	private final LocationListener gpsLocationListener = new LocationBasedListener(false, getClient(), logger);

	private final LocationListener networkLocationListener = new LocationBasedListener(false, getClient(), logger);

	protected GeoLbsProvider(final Context context, final Handler handler, final Logger logger, final SettingsStorage settingsStorage) {
		super(context, handler, logger, settingsStorage);
	}

	@Override
	protected void startInternal() {
		final LocationManager locationManager = getLocationManager();

		LocationProvider lp;
		if (useMock()) {
			lp = getMockGpsProvider();
		} else {
			lp = getGpsProvider(locationManager);
		}
		if (lp == null) {
			logger.error("[DefaultLbsProvider][startInternal] could not create GPS or MockGps provider");
		} else {
			((LocationBasedListener) gpsLocationListener).setClient(getClient(), locationManager.isProviderEnabled(lp.getName()));
			// The listener gets the current client and whether the provider is enabled before
			// updates start. requestLocationUpdates takes the minimum time in ms and the minimum
			// distance in meters.
			locationManager.requestLocationUpdates(lp.getName(), MIN_PERIOD_FOR_CONTINUOUS_GPS_UPDATES, MIN_DISTANCE_FOR_CONTINUOUS_GPS_UPDATES, gpsLocationListener);
		}

		// The network provider is looked up only when the package manager reports the location
		// feature.
		final boolean isLocationUpdateSupportedOnDevice = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
		if (isLocationUpdateSupportedOnDevice) {
			lp = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
			if (lp != null) {
				((LocationBasedListener) networkLocationListener).setClient(getClient(), locationManager.isProviderEnabled(lp.getName()));
				locationManager.requestLocationUpdates(lp.getName(), MIN_PERIOD_FOR_CONTINUOUS_NETWORK_UPDATES, MIN_DISTANCE_FOR_CONTINUOUS_NETWORK_UPDATES, networkLocationListener);
			} else {
				logger.error("[DefaultLbsProvider][startInternal] could not create Network provider");
			}
		} else {
			logger.error("[DefaultLbsProvider][startInternal] gps is not supported");
		}
	}

	@Override
	protected void stopInternal() {
		if (gpsLocationListener != null) {
			locationManager.removeUpdates(gpsLocationListener);
		}
		if (networkLocationListener != null) {
			locationManager.removeUpdates(networkLocationListener);
		}
	}
}
