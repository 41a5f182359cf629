/*
 * Robolectric tests that run device feature control and the "reset" script command against
 * shadowed Android services. Most collaborators come from the application's Guice injector. setUp
 * caches the application, the injector and the shadow device policy manager. The camera and
 * Bluetooth test builds its feature manager by hand around the v1 facade. The other tests take
 * features or the CommandExecutor from the injector and check secure settings, toasts, the wipe
 * counter or reboot reasons. The soft-reset test enforces a new configuration and restarts the
 * application, so it takes its executor from a new getInjector() call instead of the cached field.
 */
package net.quaritor.mobicontrol.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.inject.Injector;
import com.google.inject.Key;

import java.util.Collections;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.android.mdm.facade.v1.MdmV1EnterpriseDeviceManager;
import net.quaritor.mobicontrol.featurecontrol.MdmV1DeviceFeatureManager;
import net.quaritor.mobicontrol.featurecontrol.feature.storage.Enterprise22DisableUSBMassStorageFeature;
import net.quaritor.mobicontrol.script.CommandExecutor;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Device feature control and the "reset" script command.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturesADeviceTest {
    private Application app;
    private Injector injector;
    /**
     * Shadow of the device policy manager. It is used to mark the admin active and to count wipe
     * requests, and no admin is active unless a test sets one.
     */
    private ShadowDevicePolicyManager devicePolicyManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        injector = BaseApplication.getInjector();
        devicePolicyManager = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
    }

    @Test
    public void cameraAndBluetoothDisabledThroughTheV1FacadeReadBack() {
        // The manager is built directly on the v1 enterprise facade instead of coming from the
        // injector, so this test exercises that facade whatever feature manager the injector would
        // supply.
        final MdmV1DeviceFeatureManager manager = new MdmV1DeviceFeatureManager(app,
                new MdmV1EnterpriseDeviceManager(new android.app.enterprise.EnterpriseDeviceManager(app)));

        manager.setCameraState(false);
        manager.setBluetoothState(false);

        assertFalse(manager.isCameraEnabled());
        assertFalse(manager.isBluetoothEnabled());
        // Enabling the camera again shows that the read-back follows the latest call and is not a
        // one-way switch.
        manager.setCameraState(true);
        assertTrue(manager.isCameraEnabled());
    }

    @Test
    public void usbMassStorageFeatureAppliesAndWipes() throws Exception {
        // The policy flag is stored before the feature is fetched and applied. The secure setting
        // starts at 1, so the change to 0 after apply can be seen.
        injector.getInstance(SettingsStorage.class).setValue(new StorageKey("DeviceFeature", "DisableMassStorage"),
                StorageValue.fromBoolean(true));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.USB_MASS_STORAGE_ENABLED, 1);
        final Enterprise22DisableUSBMassStorageFeature feature =
                injector.getInstance(Enterprise22DisableUSBMassStorageFeature.class);

        feature.handle("apply");
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.USB_MASS_STORAGE_ENABLED));
        // sharing the storage over USB is refused with the restriction toast
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SHARED, Uri.parse("file:///sdcard")));
        // The broadcast receiver runs on the main looper. Idling it makes the toast exist before
        // the assertion reads it.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.str_toast_disable_mass_storage), ShadowToast.getTextOfLatestToast());

        // Wipe puts the secure setting back to 1, the value it had before apply.
        feature.handle("wipe");
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.USB_MASS_STORAGE_ENABLED));
    }

    @Test
    public void resetScriptCommandWipesTheDevice() {
        // Marks the injector's admin component as active. The next test shows that without this
        // the same command makes no wipe call.
        devicePolicyManager.setActiveAdmin(injector.getInstance(Key.get(ComponentName.class, Admin.class)));

        // With the "/w" option the command returns OK and triggers exactly one wipe through the
        // device policy manager.
        final CommandResult result = injector.getInstance(CommandExecutor.class)
                .execute(Collections.singletonList(new String[]{"reset", "/w"}));

        assertEquals(CommandResult.OK, result);
        assertEquals(1, devicePolicyManager.getWipeCalledTimes());
    }

    @Test
    public void resetWithoutDeviceAdminDoesNotWipe() {
        // Both "/w" and "/e" run with no active admin. Only the wipe counter is checked, not the
        // results.
        injector.getInstance(CommandExecutor.class).execute(Collections.singletonList(new String[]{"reset", "/w"}));
        injector.getInstance(CommandExecutor.class).execute(Collections.singletonList(new String[]{"reset", "/e"}));

        assertEquals(0, devicePolicyManager.getWipeCalledTimes());
    }

    @Test
    public void softResetIsRefusedWhereTheDeviceCannotReboot() {
        // Under the configuration the injector starts with, the soft reset "/s" reports FAILED.
        final CommandResult result = injector.getInstance(CommandExecutor.class)
                .execute(Collections.singletonList(new String[]{"reset", "/s"}));

        assertEquals(CommandResult.FAILED, result);
    }

    @Test
    public void softResetRebootsOnTheEnterpriseConfiguration() {
        // Enforces an enterprise API configuration and restarts the application. Because the
        // restart happens after setUp, the executor below comes from a new getInjector() call.
        injector.getInstance(AgentConfigurationManager.class).enforceMdm(new ApiConfiguration(Vendor.GENERIC, Mdm.ENTERPRISE_40, 15, true));
        BaseApplication.rollbackAndRestart();

        final CommandResult result = BaseApplication.getInjector().getInstance(CommandExecutor.class)
                .execute(Collections.singletonList(new String[]{"reset", "/s"}));

        assertEquals(CommandResult.OK, result);
        // The soft reset asks PowerManager for exactly one reboot, and the reboot reason names the
        // script command.
        assertEquals(Collections.singletonList("Requested by script command"),
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons());
    }
}
