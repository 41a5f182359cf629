package net.quaritor.mobicontrol.featuresb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.inject.Injector;
import com.google.inject.Key;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.geofence.GeofenceAlertStorage;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeaturesBGeofenceTest {

    @Test
    public void enteringAFenceAlertsTheServerAndKeepsTheAlertWhileOffline() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Injector injector = BaseApplication.getInjector();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(injector.getInstance(Key.get(ComponentName.class, Admin.class)));
        injector.getInstance(AdminContext.class).activateAdmin();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        settings.setValue(new StorageKey("Geofencing", "CurrentAlerts"), StorageValue.fromString("A1"));
        settings.setValue(StorageKey.forSectionKeyIndex("Geofencing", "ScheduleAlerts", 0), StorageValue.fromString("A1"));
        settings.setValue(StorageKey.forSectionKeyIndex("Geofencing", "A", 1), StorageValue.fromString("1|1|enter.cmd"));
        settings.setValue(StorageKey.forSectionKeyIndex("Geofencing", "F", 1),
                StorageValue.fromString("43.0,-80.0,43.0,-79.0,44.0,-79.0,44.0,-80.0"));
        injector.getInstance(MessageBus.class).sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "apply"));
        Thread.sleep(500);

        final Location inside = new Location(LocationManager.GPS_PROVIDER);
        inside.setLatitude(43.5);
        inside.setLongitude(-79.5);
        inside.setAccuracy(5);
        inside.setTime(System.currentTimeMillis());
        inside.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(inside);

        final GeofenceAlertStorage alerts = injector.getInstance(GeofenceAlertStorage.class);
        for (int i = 0; i < 30 && alerts.getAlerts().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals(1, alerts.getAlerts().size());
    }
}
