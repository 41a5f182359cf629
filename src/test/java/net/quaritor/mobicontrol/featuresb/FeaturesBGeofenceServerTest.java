/*
 * End-to-end test of geofence alerts. It configures one alert whose fence is the rectangle between
 * latitudes 43 and 44 and longitudes -80 and -79, applies it, and feeds GPS fixes through the
 * shadow LocationManager. It follows the alert through the local alert store, the entry script and
 * a stub deployment server. The first fix comes in while offline, so the alert is stored, and
 * connecting must send it and empty the store. A later exit and re-entry is sent straight to the
 * server. The last part checks that a geofence schedule comes back after rollback, wipe and
 * another apply. Much of this work runs off the test thread, so the test polls with sleeps and
 * main-looper idling.
 */
package net.quaritor.mobicontrol.featuresb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import net.quaritor.comm.Constants;
import net.quaritor.comm.communication.CommunicationManager;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.geofence.GeofenceAlertStorage;
import net.quaritor.mobicontrol.geofence.GeofenceSettingsStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.schedule.Scheduler;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.stub.server.DeploymentServerStub;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeaturesBGeofenceServerTest {

    @Test
    public void alertStoredOfflineIsResentOnDeviceReadyAndANewOneGoesStraightToTheServer() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        final Injector injector = BaseApplication.getInjector();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(injector.getInstance(Key.get(ComponentName.class, Admin.class)));
        injector.getInstance(AdminContext.class).activateAdmin();
        // Declares a GPS feature and enables the GPS provider, so the apply has a provider to
        // request location updates from.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        // CurrentAlerts names alert A1, and schedule slot 0 refers to it. Fence 1 lists four
        // latitude,longitude corners, so 43.5,-79.5 lies inside and 45.5,-79.5 lies outside.
        settings.setValue(new StorageKey("Geofencing", "CurrentAlerts"), StorageValue.fromString("A1"));
        settings.setValue(StorageKey.forSectionKeyIndex("Geofencing", "ScheduleAlerts", 0), StorageValue.fromString("A1"));
        settings.setValue(StorageKey.forSectionKeyIndex("Geofencing", "A", 1), StorageValue.fromString("1|1|enter.cmd"));
        settings.setValue(StorageKey.forSectionKeyIndex("Geofencing", "F", 1),
                StorageValue.fromString("43.0,-80.0,43.0,-79.0,44.0,-79.0,44.0,-80.0"));
        // The alert value names enter.cmd, so the script has to exist in the agent's script
        // folder.
        final File script = new File(injector.getInstance(Environment.class).getScriptFolder(), "enter.cmd");
        Files.write(script.toPath(), "__upgradeinfo 3".getBytes("US-ASCII"));
        // The listener may run on another thread while the test reads the list, hence a
        // copy-on-write list. Each progress_bar_start message is counted as one run of the script.
        final List<Message> scriptRuns = new CopyOnWriteArrayList<>();
        injector.getInstance(MessageBus.class).registerListener("net.quaritor.mobicontrol.installer.progress_bar_start", new MessageListener() {
            @Override
            public void receive(Message message) {
                scriptRuns.add(message);
            }
        });
        injector.getInstance(MessageBus.class).sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "apply"));
        // Waits up to 100 × 50 ms = 5 s for the apply to register a GPS listener before any fix is
        // fed.
        for (int i = 0; i < 100 && shadowOf(locationManager).getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(50);
        }
        final GeofenceAlertStorage alerts = injector.getInstance(GeofenceAlertStorage.class);

        // a device set to a language with a decimal comma
        final Locale locale = Locale.getDefault();
        // German formats decimals with a comma. The fix must still fall inside the fence and be
        // stored as 43.5 under that locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            feed(locationManager, 43.5, -79.5);
            // Polls up to 30 rounds of 100 ms for the alert to reach the store.
            for (int i = 0; i < 30 && alerts.getAlerts().isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            assertEquals(1, alerts.getAlerts().size());
            assertEquals(1, scriptRuns.size());
            // the fences of the next apply start from the stored position
            assertEquals(43.5, injector.getInstance(GeofenceSettingsStorage.class).getLastPosition().getLatitude(), 0.001);
        } finally {
            // Restored in finally so the changed locale does not carry over into later tests in
            // the same JVM.
            Locale.setDefault(locale);
        }

        final DeploymentServerStub server = new DeploymentServerStub(injector.getInstance(Logger.class));
        // Port 0 lets the system pick a free port, and getAddress() reports the address actually
        // used.
        server.start(0);
        try {
            // TLS off, a device class and the server address are all stored before connect() reads
            // them.
            settings.setValue(StorageKey.forSectionAndKey("Comm", "TLS"), StorageValue.fromBoolean(false));
            settings.setValue(Constants.FULL_DEVICE_CLASS, StorageValue.fromString("Phones"));
            settings.setValue(Constants.FULL_DEPLOYSVR1, StorageValue.fromString(server.getAddress()));
            injector.getInstance(CommunicationManager.class).connect();
            // Connecting must deliver the alert stored offline, after which the local store is
            // empty.
            awaitScripts(server, 1);
            assertTrue(server.getReceivedScripts().get(0).contains("rule=1 fence=1 event=enter"));
            assertTrue(alerts.getAlerts().isEmpty());

            // Leaving the fence and coming back gives a new enter event. Because the agent is now
            // connected, the alert goes to the server without staying in the store.
            feed(locationManager, 45.5, -79.5);
            feed(locationManager, 43.5, -79.5);
            awaitScripts(server, 2);
            assertEquals(2, scriptRuns.size());
            assertTrue(server.getReceivedScripts().get(1).contains("rule=1 fence=1 event=enter"));
            assertTrue(alerts.getAlerts().isEmpty());
        } finally {
            // Runs in finally so a failed assertion does not leave the connection and the stub
            // server running.
            injector.getInstance(CommunicationManager.class).disconnect();
            server.stop();
        }

        // a periodic schedule survives admin mode followed by a wipe, and the next apply adds it again
        settings.setValue(new StorageKey("Geofencing", "CurrentSchedules"), StorageValue.fromString("0,1"));
        settings.setValue(StorageKey.forSectionKeyIndex("Geofencing", "ScheduleAlerts", 1), StorageValue.fromString("A1"));
        settings.setValue(StorageKey.forSectionKeyIndex("Geofencing", "S_Android", 1), StorageValue.fromString("116444736000000000,0,3600"));
        final MessageBus bus = injector.getInstance(MessageBus.class);
        // Apply, rollback, wipe and apply again. The scheduler id checked below carries the slot
        // index 1.
        bus.sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "apply"));
        bus.sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "rollback"));
        bus.sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "wipe"));
        bus.sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "apply"));
        final Scheduler scheduler = injector.getInstance(Scheduler.class);
        // Polls up to 100 × 50 ms = 5 s, because the schedule is registered asynchronously.
        for (int i = 0; i < 100 && !scheduler.exists("geofence-schedule-1"); i++) {
            Thread.sleep(50);
        }
        assertTrue(scheduler.exists("geofence-schedule-1"));
    }

    /**
     * Delivers one GPS fix with 5 m accuracy and current wall-clock and elapsed-realtime stamps,
     * then idles and sleeps so the listener and any background work can run.
     */
    private static void feed(LocationManager locationManager, double latitude, double longitude) throws InterruptedException {
        // the GPS request asks for fixes at least 1 s apart
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        Thread.sleep(100);
    }

    /**
     * Polls up to 100 × 100 ms = 10 s for at least count scripts, then asserts the exact count, so
     * an extra script also fails the test.
     */
    private static void awaitScripts(DeploymentServerStub server, int count) throws InterruptedException {
        for (int i = 0; i < 100 && server.getReceivedScripts().size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals(count, server.getReceivedScripts().size());
    }
}
