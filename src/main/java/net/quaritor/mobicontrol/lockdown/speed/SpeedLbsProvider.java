/*
 * Location provider that passes GPS fixes to the provider's client through one listener. The
 * listener is created in the constructor and reused across every start and stop. startInternal
 * picks a mock or real GPS provider, tells the listener which client to use and whether that
 * provider is enabled, then registers for updates. stopInternal unregisters that same listener
 * instance.
 */
package net.quaritor.mobicontrol.lockdown.speed;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Handler;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.location.BaseLbsProvider;
import net.quaritor.mobicontrol.location.LbsHandler;
import net.quaritor.mobicontrol.location.LocationBasedListener;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;

public class SpeedLbsProvider extends BaseLbsProvider {
    private static final int DISTANCE_IN_METERS = 5;
    private LocationListener gpsLocationListener;

    @Inject
    public SpeedLbsProvider(Context context, Logger logger, @LbsHandler Handler handler, SettingsStorage settingsStorage) {
        super(context, handler, logger, settingsStorage);
        gpsLocationListener = new LocationBasedListener(false, getClient(), logger);
    }

    @Override
    protected void stopInternal() {
        if (gpsLocationListener != null) {
            getLocationManager().removeUpdates(gpsLocationListener);
        }
    }

    @Override
    protected void startInternal() {
        LocationManager locationManager = getLocationManager();
        LocationProvider gpsLocationProvider;

        if (useMock()) {
            gpsLocationProvider = getMockGpsProvider();
        } else {
            gpsLocationProvider = getGpsProvider(locationManager);
        }

        // With no provider, start returns without registering, so no fixes arrive until a later
        // start finds one.
        if (gpsLocationProvider == null) {
            logger.error("[SpeedLbsProvider][startInternal] could not find Mock Gps provider");
            return;
        }

        ((LocationBasedListener) gpsLocationListener).setClient(getClient(), locationManager.isProviderEnabled(gpsLocationProvider
                .getName()));
        // A minimum time of 0 lets fixes come as often as the provider sends them. Only the
        // five-meter minimum distance limits them.
        locationManager.requestLocationUpdates(gpsLocationProvider.getName(), 0, DISTANCE_IN_METERS, gpsLocationListener);
    }
}
