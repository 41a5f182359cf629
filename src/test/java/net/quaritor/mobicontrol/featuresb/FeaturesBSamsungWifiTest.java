/*
 * Forces the agent onto a Samsung MDM4 API configuration and restarts it, then writes one Wi-Fi
 * profile into settings. It drives the feature destination with "apply" and then "wipe", and
 * checks that the profile named "Office" appears in the injected WifiPolicy and is then gone.
 * Order matters: the admin component is made active before the MDM is enforced, and the injector
 * is fetched again after the restart instead of reusing the one from before.
 */
package net.quaritor.mobicontrol.featuresb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.WifiPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.google.inject.Injector;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeaturesBSamsungWifiTest {

    @Test
    public void wifiProfileIsSetThroughTheSamsungWifiPolicy() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Marks the DeviceAdminAdapter component as an active admin in the shadowed
        // DevicePolicyManager before the MDM configuration is enforced.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminAdapter.class));
        // Arguments are vendor, MDM, the SDK level Robolectric runs at, and the signed flag, which
        // is false here.
        BaseApplication.getInjector().getInstance(AgentConfigurationManager.class)
                .enforceMdm(new ApiConfiguration(Vendor.SAMSUNG, Mdm.SAMSUNG_MDM4, Build.VERSION.SDK_INT, false));
        BaseApplication.rollbackAndRestart();
        final Injector injector = BaseApplication.getInjector();

        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        // Count 1 says one indexed profile follows, and the three keys below all use index 0.
        settings.setValue(new StorageKey("WiFi", "Count"), StorageValue.fromInt(1));
        settings.setValue(StorageKey.forSectionKeyIndex("WiFi", "SSID", 0), StorageValue.fromString("Office"));
        settings.setValue(StorageKey.forSectionKeyIndex("WiFi", "M", 0), StorageValue.fromInt(2));
        settings.setValue(StorageKey.forSectionKeyIndex("WiFi", "PW", 0), StorageValue.fromString("secret123"));
        final MessageBus bus = injector.getInstance(MessageBus.class);

        // Apply is sent only after the settings are stored, so the feature reads the profile
        // written above.
        bus.sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "apply"));
        final WifiPolicy wifiPolicy = injector.getInstance(WifiPolicy.class);
        // The profile is looked up by its SSID, so "Office" is both the key and the expected
        // value.
        assertEquals("Office", wifiPolicy.getWifiProfile("Office").ssid);

        bus.sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "wipe"));
        // After the wipe the same lookup returns null.
        assertNull(wifiPolicy.getWifiProfile("Office"));
    }
}
