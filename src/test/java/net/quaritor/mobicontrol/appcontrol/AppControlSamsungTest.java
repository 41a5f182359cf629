/*
 * setUp enforces Vendor.SAMSUNG with SAMSUNG_MDM4 at the running SDK level, restarts the graph,
 * adds the sample package to the shadow package manager and takes the ApplicationManager from the
 * new injector. Tests either call that manager directly or send "apply", "wipe" and "rollback"
 * actions to the feature destination on the MessageBus. After a bus action they poll the manager
 * until the expected state appears. Settings in the PRCList section define which packages the
 * blacklist covers.
 */
package net.quaritor.mobicontrol.appcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.google.inject.Injector;

import java.util.concurrent.Callable;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.DeviceAdminAdapter;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Samsung enforced as the product enforces it: application control goes through the facade to the
 * Samsung SDK stand-in, which acts on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppControlSamsungTest {
    private static final String PACKAGE = "org.example.sample";
    /**
     * Destination for the feature's bus actions; their effects show up after a delay, so the tests
     * poll for them.
     */
    private static final String FEATURE = "net.quaritor.mobicontrol.feature";

    private Injector injector;
    private PackageManager pm;
    private ApplicationManager manager;

    @Before
    public void setUp() {
        final Application app = RuntimeEnvironment.getApplication();
        // Program control and the uninstall lock act only with the device admin active.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminAdapter.class));
        BaseApplication.getInjector().getInstance(AgentConfigurationManager.class)
                .enforceMdm(new ApiConfiguration(Vendor.SAMSUNG, Mdm.SAMSUNG_MDM4, Build.VERSION.SDK_INT, false));
        // The restart comes after enforcing, and the injector and manager are taken only after it,
        // so they carry the MDM4 bindings.
        BaseApplication.rollbackAndRestart();
        injector = BaseApplication.getInjector();
        pm = app.getPackageManager();
        // The package must exist in the shadow package manager for the enable and uninstall states
        // to act on it.
        shadowOf(pm).addPackage(PACKAGE);
        manager = injector.getInstance(ApplicationManager.class);
    }

    /**
     * Up to 250 rounds of idling the main looper and sleeping 20 ms, at least 5 s in all; the
     * final assertTrue evaluates the condition once more, so a state reached during the last round
     * still passes.
     */
    private static void await(final Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * Compares the manager's launch state with the expected value, so one factory serves both the
     * disabled and the enabled wait.
     */
    private Callable<Boolean> enabled(final boolean expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.isApplicationEnabled(PACKAGE) == expected;
            }
        };
    }

    private void send(final String action) throws Exception {
        injector.getInstance(MessageBus.class).sendMessage(Message.forDestinationAndAction(FEATURE, action));
    }

    @Test
    public void launchIsDisabledAndEnabledThroughTheSamsungPolicy() {
        // Enforcing MDM4 also binds MdmV1ApplicationManager.
        assertTrue(manager instanceof MdmV1ApplicationManager);

        manager.disableApplicationLaunch(PACKAGE);
        assertFalse(manager.isApplicationEnabled(PACKAGE));
        // The disabled state is also visible through the platform PackageManager, so the policy
        // acts on the device and not only in the manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting(PACKAGE));

        manager.enableApplicationLaunch(PACKAGE);
        assertTrue(manager.isApplicationEnabled(PACKAGE));
    }

    @Test
    public void blacklistDisablesListedAppsAndWipeEnablesThem() throws Exception {
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        // Mode holds the int value of ProgramControlMode.Blacklist, and PRC0, the first list
        // entry, names the sample package.
        settings.setValue(StorageKey.forSectionAndKey("PRCList", "Mode"), StorageValue.fromInt(ProgramControlMode.Blacklist.getValue()));
        settings.setValue(StorageKey.forSectionAndKey("PRCList", "PRC0"), StorageValue.fromString(PACKAGE));

        // "apply" disables the listed package and "wipe" enables it again; each is waited for,
        // since it takes effect after a delay.
        send("apply");
        await(enabled(false));

        send("wipe");
        await(enabled(true));
    }

    @Test
    public void adminModeUnlocksUninstallAndUserModeLocksItAgain() throws Exception {
        manager.disableApplicationUninstallation(PACKAGE);
        assertFalse(manager.isApplicationUninstallEnabled(PACKAGE));

        // "rollback" lifts the uninstall lock set directly through the manager, and "apply" then
        // restores it.
        send("rollback");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.isApplicationUninstallEnabled(PACKAGE);
            }
        });

        send("apply");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !manager.isApplicationUninstallEnabled(PACKAGE);
            }
        });
    }
}
