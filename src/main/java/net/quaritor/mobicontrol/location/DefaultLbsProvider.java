/*
 * Registers two listeners with the LocationManager when started: one on the real or mock GPS
 * provider and one on the network provider, each passing location events to the client given to
 * start. startInternal and stopInternal run on the @LbsHandler thread through the base class. The
 * two registrations are independent, so a missing GPS provider still leaves network updates
 * running, and the reverse.
 */
package net.quaritor.mobicontrol.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Handler;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * Default implementation of {@link LbsProvider} interface.
 * It uses LocationManager to retrieve location information from the gps (or mock gps) provider and
 * the network provider.
 *
 */
public class DefaultLbsProvider extends BaseLbsProvider {
    /**
     * Minimum time in milliseconds between updates, passed to requestLocationUpdates; GPS is
     * polled four times as often as network (250 vs 1000 ms).
     */
    private static final long MIN_PERIOD_FOR_CONTINUOUS_GPS_UPDATES = 250;
    private static final long MIN_PERIOD_FOR_CONTINUOUS_NETWORK_UPDATES = 1000;
    /**
     * A minimum distance of zero means updates are not filtered by movement, only by the time
     * periods above.
     */
    private static final float MIN_DISTANCE = 0.0f;

    private final LocationListener gpsLocationListener;
    private final LocationListener networkLocationListener;
    /**
     * A second LocationManager obtained the same way as the base class's; stopInternal uses this
     * one while startInternal uses getLocationManager.
     */
    private final LocationManager locationManager;

    @Inject
    public DefaultLbsProvider(final Context context,
                              final Logger logger,
                              @LbsHandler final Handler handler,
                              final SettingsStorage settingsStorage) {
        super(context, handler, logger, settingsStorage);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // getClient is still null here because start has not run yet; startInternal hands the real
        // client to each listener through setClient before registering it. Both listeners begin
        // with their provider marked disabled.
        gpsLocationListener = new LocationBasedListener(false, getClient(), logger);
        networkLocationListener = new LocationBasedListener(false, getClient(), logger);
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

    @Override
    protected void startInternal() {
        final LocationManager locationManager = getLocationManager();
        LocationProvider lp = null;

        // Mock mode skips the device-feature check; otherwise the GPS feature is checked here as
        // well as inside getGpsProvider.
        if (useMock()) {
            lp = getMockGpsProvider();
        } else {
            final boolean isGpsSupportedOnDevice = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
            if (isGpsSupportedOnDevice) {
                lp = getGpsProvider(locationManager);
            } else {
                logger.error("[DefaultLbsProvider][startInternal] gps is not supported");
            }
        }

        if (lp == null) {
            logger.error("[DefaultLbsProvider][startInternal] could not create GPS or MockGps provider");
        } else {
            ((LocationBasedListener) gpsLocationListener).setClient(getClient(), locationManager.isProviderEnabled(lp.getName()));
            // The client and the provider's current enabled state are set on the listener just
            // before this registration, since onLocationChanged requires a client.
            locationManager.requestLocationUpdates(lp.getName(), MIN_PERIOD_FOR_CONTINUOUS_GPS_UPDATES, MIN_DISTANCE, gpsLocationListener);
        }

        // Network registration happens whether or not GPS succeeded and depends only on the
        // general location feature.
        final boolean isLocationUpdateSupportedOnDevice = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
        if (isLocationUpdateSupportedOnDevice) {
            lp = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
            if (lp != null) {
                ((LocationBasedListener) networkLocationListener).setClient(getClient(), locationManager.isProviderEnabled(lp.getName()));
                locationManager.requestLocationUpdates(lp.getName(), MIN_PERIOD_FOR_CONTINUOUS_NETWORK_UPDATES, MIN_DISTANCE, networkLocationListener);
            } else {
                logger.error("[DefaultLbsProvider][startInternal] could not create Network provider");
            }
        } else {
            logger.error("[DefaultLbsProvider][startInternal] gps is not supported");
        }
    }
}
