/*
 * Tests kiosk lockdown end to end under Robolectric. setUp activates the device admin, stores a
 * one-item Lockdown menu and installs the calculator package it launches. The tests then send
 * message-bus messages and observe started activities, the resolved home activity, LockdownStorage
 * and the blacklist's allowed activities. Because the agent does some of this work off the test
 * thread, the helpers idle the main looper and poll with short sleeps. startLockdown must run
 * before any assertion about the kiosk, and the speed test also feeds simulated GPS fixes through
 * fix().
 */
package net.quaritor.mobicontrol.lockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.inject.Injector;
import com.google.inject.Key;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.appcontrol.blacklist.manual.PollingBlacklistStorage;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.lockdown.kiosk.KioskActivity;
import net.quaritor.mobicontrol.lockdown.kiosk.KioskLaunchers;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.ui.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A kiosk configuration from the server locks the device; admin mode and wipe unlock it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturesALockdownTest {
    /**
     * Destination for the feature commands "apply", "rollback" and "wipe".
     */
    private static final String FEATURE = "net.quaritor.mobicontrol.feature";

    /**
     * These fields are set fresh in setUp for each test.
     */
    private Application app;
    private Injector injector;
    private MessageBus bus;
    private LockdownStorage lockdownStorage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        injector = BaseApplication.getInjector();
        // Uses the ComponentName bound under @Admin in the injector, so the shadow reports the
        // same component the agent is given as active.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(injector.getInstance(Key.get(ComponentName.class, Admin.class)));
        // Activation comes after the shadow already reports the component as an active admin.
        injector.getInstance(AdminContext.class).activateAdmin();
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        settings.setValue(new StorageKey("Lockdown", "Enabled"), StorageValue.fromBoolean(true));
        // MnuNum sets how many indexed items (MnuNm0/MnuPr0 and up) make up the menu, here just
        // item 0.
        settings.setValue(new StorageKey("Lockdown", "MnuNum"), StorageValue.fromInt(1));
        settings.setValue(new StorageKey("Lockdown", "MnuNm0"), StorageValue.fromString("Calculator"));
        settings.setValue(new StorageKey("Lockdown", "MnuPr0"), StorageValue.fromString("launch://com.example.calc"));
        final android.content.pm.PackageInfo calculator = new android.content.pm.PackageInfo();
        calculator.packageName = "com.example.calc";
        calculator.applicationInfo = new android.content.pm.ApplicationInfo();
        calculator.applicationInfo.packageName = "com.example.calc";
        shadowOf(app.getPackageManager()).installPackage(calculator);
        bus = injector.getInstance(MessageBus.class);
        lockdownStorage = injector.getInstance(LockdownStorage.class);
    }

    /**
     * Polls for up to 250 rounds. Each round idles the main looper, drains every queued
     * started-activity intent and returns the first whose explicit component class matches, then
     * sleeps 20 ms so background work can progress. The wait is therefore bounded at about five
     * seconds plus idling time. Intents that don't match are consumed, so a later call cannot see
     * them, and null is returned on timeout.
     */
    private Intent awaitStarted(final Class<?> activity) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // Implicit intents with no component are skipped rather than matched.
                if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private void startLockdown() throws Exception {
        // The device-ready message from the comm manager is what starts lockdown here.
        bus.sendMessage(Message.forDestination("net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY"));
        assertNotNull("kiosk started", awaitStarted(KioskActivity.class));
    }

    @Test
    public void kioskConfigurationFromServerStartsLockdownShowingTheMenu() throws Exception {
        startLockdown();
        assertTrue(lockdownStorage.isLockdownEnabled());
        // While locked down, the HOME intent resolves to the kiosk.
        assertEquals("home is the kiosk", KioskActivity.class.getName(), homeActivity());

        // A fresh kiosk activity is built and set up so its web view has loaded the menu page.
        final KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        final WebView webView = (WebView) kiosk.findViewById(R.id.webview);
        // Reads the HTML last passed to loadDataWithBaseURL, which must hold both the item name
        // and its launch URL.
        final String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Calculator") && page.contains("launch://com.example.calc"));
    }

    @Test
    public void adminRollbackEndsLockdownButKeepsItConfigured() throws Exception {
        startLockdown();
        // Rollback leaves the agent but does not touch the stored configuration.
        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "rollback"));

        assertNotNull("agent screen shown", awaitStarted(Main.class));
        assertTrue(lockdownStorage.isLockdownEnabled());
        // HOME resolves to nothing once the kiosk is no longer the home activity, while the
        // Enabled flag stays true.
        assertEquals(null, homeActivity());
    }

    /**
     * Resolves ACTION_MAIN with CATEGORY_HOME using no flags and returns the activity class name,
     * or null when nothing resolves.
     */
    private String homeActivity() {
        final android.content.pm.ResolveInfo home = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        return home == null ? null : home.activityInfo.name;
    }

    @Test
    public void wipeEndsLockdownAndClearsItsFlag() throws Exception {
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        // MnuNum is raised to 2 so item 1 is read as well; item 1 names a component rather than
        // just a package.
        settings.setValue(new StorageKey("Lockdown", "MnuNum"), StorageValue.fromInt(2));
        settings.setValue(new StorageKey("Lockdown", "MnuNm1"), StorageValue.fromString("Calculator main"));
        settings.setValue(new StorageKey("Lockdown", "MnuPr1"), StorageValue.fromString("launch://com.example.calc/.Main"));
        final PollingBlacklistStorage blacklist = injector.getInstance(PollingBlacklistStorage.class);
        startLockdown();
        assertTrue(blacklist.getAllowedActivities().contains("com.example.calc/.Main"));
        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "wipe"));

        assertNotNull("agent screen shown", awaitStarted(Main.class));
        // Unlike rollback, wipe clears the Enabled flag and removes the menu's entry from the
        // allowed list.
        assertFalse(lockdownStorage.isLockdownEnabled());
        assertFalse(blacklist.getAllowedActivities().contains("com.example.calc/.Main"));
    }

    @Test
    public void launchMenuItemStartsThatApp() throws Exception {
        // Registers a launcher resolve result for the calculator's package so the launch can find
        // a main activity, here com.example.calc.Main.
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.calc");
        final android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.calc";
        info.activityInfo.name = "com.example.calc.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, info);

        assertTrue(injector.getInstance(KioskLaunchers.class).onNavigation("launch://com.example.calc"));

        // Read directly with no looper idling, so the start happens inside onNavigation.
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.calc", started.getComponent().getPackageName());
        assertFalse(injector.getInstance(KioskLaunchers.class).onNavigation("http://example.org/"));
    }

    @Test
    public void speedLockdownSwitchesProfileWithTheSpeedOfTheFixes() throws Exception {
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        settings.setValue(new StorageKey("Speed", "Enabled"), StorageValue.fromBoolean(true));
        // The threshold is stored as a string. Zero engage and disengage values, with StartTime 0
        // and EndTime 86400, bound the window the test runs in.
        settings.setValue(new StorageKey("Speed", "Threshold"), StorageValue.fromString("10"));
        settings.setValue(new StorageKey("Speed", "Engage"), StorageValue.fromInt(0));
        settings.setValue(new StorageKey("Speed", "Disengage"), StorageValue.fromInt(0));
        settings.setValue(new StorageKey("Speed", "StartTime"), StorageValue.fromInt(0));
        settings.setValue(new StorageKey("Speed", "EndTime"), StorageValue.fromInt(86400));
        settings.setValue(new StorageKey("Speed", "MnuNum"), StorageValue.fromInt(1));
        settings.setValue(new StorageKey("Speed", "MnuNm0"), StorageValue.fromString("Navigator"));
        settings.setValue(new StorageKey("Speed", "MnuPr0"), StorageValue.fromString("launch://com.example.nav/.Main"));
        final android.content.pm.PackageInfo navigator = new android.content.pm.PackageInfo();
        navigator.packageName = "com.example.nav";
        shadowOf(app.getPackageManager()).installPackage(navigator);
        final PollingBlacklistStorage blacklist = injector.getInstance(PollingBlacklistStorage.class);
        // The GPS feature and provider are enabled so the shadow LocationManager can deliver
        // simulated fixes.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        startLockdown();
        // Gives the asynchronous lockdown start-up time, then runs its main-looper work before the
        // first fix arrives.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();

        // Two fixes at 20, above the threshold value of 10, switch currentProfile to 1.
        fix(20f);
        fix(20f);
        assertEquals(1, settings.getValue(new StorageKey("LockdownLocal", "currentProfile")).getInteger(0));
        // the speed profile's menu app is let through the lockdown blacklist
        assertTrue("speed menu app allowed", blacklist.getAllowedActivities().contains("com.example.nav/.Main"));
        // Two fixes at 1, below the threshold, switch it to 2.
        fix(1f);
        fix(1f);
        assertEquals(2, settings.getValue(new StorageKey("LockdownLocal", "currentProfile")).getInteger(0));
        // back above the threshold: a single fix only starts the engage delay again
        fix(20f);
        assertEquals(2, settings.getValue(new StorageKey("LockdownLocal", "currentProfile")).getInteger(0));
    }

    /**
     * Counts fixes so each one gets a distinct latitude: 43.001, 43.002 and so on.
     */
    private int fixes;

    /**
     * Sleeps 5 ms so consecutive fixes carry distinct System.currentTimeMillis timestamps. It then
     * builds a GPS location with the given speed, delivers it through the shadow LocationManager
     * and idles the main looper so listeners run before the caller asserts.
     */
    private void fix(final float metersPerSecond) throws InterruptedException {
        Thread.sleep(5);
        final android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(43.0 + 0.001 * ++fixes);
        location.setLongitude(-79.0);
        location.setSpeed(metersPerSecond);
        location.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutTheEnabledFlagNothingIsLocked() throws Exception {
        injector.getInstance(SettingsStorage.class).setValue(new StorageKey("Lockdown", "Enabled"), StorageValue.fromBoolean(false));
        // With Enabled false, an apply must not start the kiosk.
        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "apply"));

        // Gives any asynchronous start time to queue an intent before the single check below.
        Thread.sleep(200);
        assertEquals(null, awaitStartedQuick());
    }

    /**
     * Drains the started-activity queue once, without waiting, and returns the first KioskActivity
     * intent or null.
     */
    private Intent awaitStartedQuick() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && KioskActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
