/*
 * Shared base for location providers. It holds the Android LocationManager, the settings storage
 * and the current client, and turns start and stop requests into startInternal and stopInternal
 * calls that run on the injected Handler's thread. start records the client on the caller's thread
 * before posting, so subclasses can read it through getClient from startInternal. Helpers look up
 * the real or the mock GPS provider and read the mock flag from settings, while subclasses decide
 * how to register for updates.
 */
package net.quaritor.mobicontrol.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Handler;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Base implementation of {@link LbsProvider} interface.
 *
 */
public abstract class BaseLbsProvider implements LbsProvider {
    /**
     * Name of the test provider that getMockGpsProvider looks up when useMock returns true.
     */
    protected static final String GPS_MOCK_PROVIDER = "GpsMockProvider";

    private static final String MOCK_GPS = "mockgps";
    protected final Context context;
    private final LocationManager locationManager;
    protected final Logger logger;
    private final Handler handler;

    /**
     * Set by start and not cleared by stop, so it is null until the first start call.
     */
    private LbsProviderClient client;
    protected final SettingsStorage settingsStorage;

    /**
     * handler and settingsStorage are not checked here, but start and stop post to handler and
     * useMock reads settingsStorage.
     */
    protected BaseLbsProvider(Context context, Handler handler, Logger logger, SettingsStorage settingsStorage) {
        Assert.notNull(context, "'context' parameter could not be null");
        Assert.notNull(logger, "'logger' parameter could not be null");

        this.context = context;
        this.logger = logger;
        this.settingsStorage = settingsStorage;

        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        this.handler = handler;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    @Override
    public boolean isGpsEnabled() {
        // Returns false both when the device has no GPS provider and when the provider exists but
        // is switched off.
        LocationProvider lp = locationManager.getProvider(LocationManager.GPS_PROVIDER);
        return lp != null && locationManager.isProviderEnabled(lp.getName());
    }

    /**
     * Getter method for client
     *
     * @return client
     */
    public LbsProviderClient getClient() {
        return client;
    }

    @Override
    public void start(LbsProviderClient client) {
        Assert.notNull(client, "client parameter can't be null.");

        // Stored before posting so the posted startInternal sees this client; the Handler runs
        // posted tasks in order, so a stop posted after a start runs after it.
        this.client = client;

        handler.post(new Runnable() {
            @Override
            public void run() {
                startInternal();
            }
        });
    }

    @Override
    public void stop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopInternal();
            }
        });
    }

    /**
     * Returns null when the GPS provider is absent or the device lacks the GPS feature; a present
     * but disabled provider is still returned, with only a warning, so callers can still register
     * for it.
     */
    protected LocationProvider getGpsProvider(LocationManager locationManager) {
        LocationProvider lp = locationManager.getProvider(LocationManager.GPS_PROVIDER);

        if (lp == null) {
            logger.error("[%s][getGpsProvider] Gps provider was not found", getClass().getName());
            lp = null;
        } else {
            boolean isGpsSupportedOnDevice = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
            if (!isGpsSupportedOnDevice) {
                logger.error("[%s][getGpsProvider] Gps provider is not supported on this device!", getClass().getName());
                lp = null;
            } else {
                boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!isGpsEnabled) {
                    logger.warn("[%s][getGpsProvider] Gps provider is not enabled. Please enable gps in order to work with this feature", getClass().getName());
                }
            }
        }
        return lp;
    }

    /**
     * Looks the provider up through a fresh LocationManager taken from the context rather than the
     * field, and returns null when no provider by this name is registered.
     */
    protected LocationProvider getMockGpsProvider() {
        LocationProvider lp = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getProvider(GPS_MOCK_PROVIDER);

        if (lp == null) {
            logger.error("MockGps provider was not found");
            lp = null;
        }
        return lp;
    }

    protected abstract void startInternal();

    protected abstract void stopInternal();

    protected boolean useMock() {
        // A missing setting reads as 0, so mock mode is off unless Comm/mockgps holds a nonzero
        // integer; for example 1 or -1 selects the mock provider.
        return settingsStorage.getValue(StorageKey.forSectionAndKey("Comm", MOCK_GPS)).getInteger(0) != 0;
    }
}
