/*
 * Robolectric tests of policy features driven through the feature message bus: password policy,
 * Wi‑Fi profiles, web clips, certificates, e-mail accounts, password reset and expiry, the web
 * filter and definition updates. setUp makes the agent an active admin in both the shadow
 * DevicePolicyManager and AdminContext, and caches the settings storage and the message bus. Each
 * test writes its policy into settings, sends apply, rollback or wipe to the feature destination
 * and checks the result on shadowed Android services. The web filter and definitions tests expect
 * licence activation to fail here, and they check which steps still happen before and after that
 * failure.
 */
package net.quaritor.mobicontrol.featuresb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ListView;

import com.google.inject.Injector;
import com.google.inject.Key;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.agent.FeatureSection;
import net.quaritor.mobicontrol.auth.ExpiredPasswordPolicyChecker;
import net.quaritor.mobicontrol.auth.command.ResetPasswordCommand;
import net.quaritor.mobicontrol.cert.CertificateManager;
import net.quaritor.mobicontrol.cert.CertificateMetadata;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingActionActivity;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;
import net.quaritor.mobicontrol.schedule.Scheduler;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.shield.activation.LicenseActivationException;
import net.quaritor.mobicontrol.shield.definition.DefinitionProcessor;
import net.quaritor.mobicontrol.shield.definition.DefinitionStorage;
import net.quaritor.mobicontrol.shield.webfilter.Category;
import net.quaritor.mobicontrol.shield.webfilter.WebfilterConfigStorage;
import net.quaritor.mobicontrol.shield.webfilter.WebfilterProcessor;
import net.quaritor.mobicontrol.ui.PasswordPolicyDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeaturesBPolicyTest {
    /**
     * Destination of the apply, rollback and wipe messages that drive every feature at once.
     */
    private static final String FEATURE = "net.quaritor.mobicontrol.feature";
    /**
     * Base64 text that the certificate test decodes into the certificate bytes it installs.
     */
    private static final String CERT = "MIICBDCCAW2gAwIBAgIUKnWitmoPS95Ux9T20BP1QqL2/SswDQYJKoZIhvcNAQELBQAwFDESMBAGA1UEAwwJRmVhdHVyZXNCMB4XDTI2MTIxNjA4NDEzNFoXDTM2MTIxMzA4NDEzNFowFDESMBAGA1UEAwwJRmVhdHVyZXNCMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDxER0RYTk2oBCc+APluBEWl/bFXNDWByI7MDF9JtEiqhmtbwC9k5cJD65isUgfXbyjwO2Ymo+BjWEmxP48a3lYs7swM8bmIQfhBbElLLY8PWFmWPo4sGEuttTTx50fUmaKqXNcAgkthFB5yEuoHtGHJ1Tb16lSNzIP1pb6bVmsSwIDAQABo1MwUTAdBgNVHQ4EFgQUWpdSOep0FH9ADvw9ZV5Az7UPIz4wHwYDVR0jBBgwFoAUWpdSOep0FH9ADvw9ZV5Az7UPIz4wDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOBgQAg9YFwezqbiW3u1SMDobvViLJs3/3dBXoulXNlhIDJWjBJVUbB8DKEwF89LK2LS3E3OXobrPrI9IJz3VJV9ppRhn1KiAaijIEIwhoMthiPnyMK5Jrlq4qPta9T5rRSnOPVh0eerDvTsAR2v5KFcDi7N2tKXf4c7aYiph74qXzyiw==";

    private Application app;
    private Injector injector;
    private SettingsStorage settings;
    private MessageBus bus;
    private ComponentName admin;
    /**
     * Kept as the real manager type so that policies are read through the public API. shadowOf()
     * is used only where a shadow-only method is needed.
     */
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        injector = BaseApplication.getInjector();
        admin = injector.getInstance(Key.get(ComponentName.class, Admin.class));
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        injector.getInstance(AdminContext.class).activateAdmin();
        settings = injector.getInstance(SettingsStorage.class);
        bus = injector.getInstance(MessageBus.class);
    }

    @Test
    public void passwordPolicyIsAppliedAndWipeRestoresDefault() throws Exception {
        // Numeric quality with minimum length 6. Wipe must bring both back to
        // PASSWORD_QUALITY_UNSPECIFIED and 0.
        settings.setValue(new StorageKey("Auth", "PWQ"), StorageValue.fromInt(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC));
        settings.setValue(new StorageKey("Auth", "PWML"), StorageValue.fromInt(6));

        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "apply"));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(6, dpm.getPasswordMinimumLength(admin));

        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "wipe"));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, dpm.getPasswordQuality(admin));
        assertEquals(0, dpm.getPasswordMinimumLength(admin));
    }

    // one WPA profile, "Office"
    private void storeOfficeWifiProfile() {
        // Count 1 with slot 0 holding the SSID, a mode value of 2 and the password. The apply test
        // later finds that password as the network's pre-shared key.
        final String section = FeatureSection.WIFI.getName();
        settings.setValue(new StorageKey(section, "Count"), StorageValue.fromInt(1));
        settings.setValue(StorageKey.forSectionKeyIndex(section, "SSID", 0), StorageValue.fromString("Office"));
        settings.setValue(StorageKey.forSectionKeyIndex(section, "M", 0), StorageValue.fromInt(2));
        settings.setValue(StorageKey.forSectionKeyIndex(section, "PW", 0), StorageValue.fromString("secret123"));
    }

    @Test
    public void wifiProfileIsAddedAndRemovedOnGenericDevice() throws Exception {
        storeOfficeWifiProfile();
        final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "apply"));
        final List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        assertEquals(1, networks.size());
        // WifiConfiguration keeps the SSID and the key wrapped in double quotes, so the expected
        // strings include them.
        assertEquals("\"Office\"", networks.get(0).SSID);
        assertEquals("\"secret123\"", networks.get(0).preSharedKey);

        // admin mode removes the profile, user mode restores it
        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "rollback"));
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        // User mode puts the profile back without another apply message.
        injector.getInstance(AdminModeDirector.class).enterUserMode();
        assertEquals(1, wifiManager.getConfiguredNetworks().size());

        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "wipe"));
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        // the wipe forgets the profile
        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "apply"));
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void wifiProfileSentAgainWithRemoveAllStaysConfigured() throws Exception {
        storeOfficeWifiProfile();
        // Remove 1 is sent with the profile. Two applies in a row must leave exactly one network,
        // not none and not a duplicate.
        settings.setValue(new StorageKey(FeatureSection.WIFI.getName(), "Remove"), StorageValue.fromInt(1));
        final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "apply"));
        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "apply"));

        final List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"Office\"", networks.get(0).SSID);
    }

    @Test
    public void webClipsAreInstalledAndRemoved() throws Exception {
        // One web clip in slot 0, with a name and a URL.
        settings.setValue(new StorageKey("Webclips", "Count"), StorageValue.fromInt(1));
        settings.setValue(StorageKey.forSectionKeyIndex("Webclips", "Name", 0), StorageValue.fromString("Portal"));
        settings.setValue(StorageKey.forSectionKeyIndex("Webclips", "Url", 0), StorageValue.fromString("http://127.0.0.1/portal"));

        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "apply"));
        // The apply shows up as an install-shortcut broadcast carrying the clip name.
        Intent last = lastShortcutBroadcast();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", last.getAction());
        assertEquals("Portal", last.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // admin mode and back: the clips come back
        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "rollback"));
        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "apply"));
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", lastShortcutBroadcast().getAction());

        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "wipe"));
        last = lastShortcutBroadcast();
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", last.getAction());
        // Wipe sends the uninstall broadcast and leaves Count at 0. getInteger(0) also gives 0
        // when the key is absent.
        assertEquals(0, settings.getValue(new StorageKey("Webclips", "Count")).getInteger(0));
    }

    @Test
    public void certificateWaitsForLockedStorageThenInstallsListsAndDeletes() throws Exception {
        final CertificateManager certificateManager = injector.getInstance(CertificateManager.class);
        final byte[] data = Base64.decode(CERT, Base64.DEFAULT);
        // Certificate handling reads the CId setting, so it is stored before the first add.
        settings.setValue(new StorageKey("Info", "CId"), StorageValue.fromString("certs"));

        // While the keyguard is not secure, the add returns false and installs nothing. The later
        // apply, once the device is secure, installs the certificate without a second add call.
        assertFalse(certificateManager.addCertificate("test.cer", data, "CERT", "", "silent"));
        assertTrue(certificateManager.listCertificates().isEmpty());

        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        bus.sendMessage(Message.forDestinationAndAction(FEATURE, "apply"));
        final List<CertificateMetadata> certificates = certificateManager.listCertificates();
        assertEquals(1, certificates.size());
        // The serial number comes from the listing, so deletion targets the certificate that was
        // actually installed.
        final BigInteger serial = certificates.get(0).getSerialNumber();

        assertTrue(certificateManager.deleteCertificate("FeaturesB", serial));
        assertTrue(certificateManager.listCertificates().isEmpty());
    }

    /**
     * Scans every recorded broadcast and keeps the last one whose action contains "_SHORTCUT",
     * covering both install and uninstall. Returns null if there is none.
     */
    private Intent lastShortcutBroadcast() {
        final List<Intent> intents = shadowOf(app).getBroadcastIntents();
        Intent found = null;
        for (Intent intent : intents) {
            if (intent.getAction() != null && intent.getAction().contains("_SHORTCUT")) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * The same id is stored in settings slot 0 and sent as emailSettingsId, which links the
     * credentials to that slot.
     */
    private static final String EMAIL_ID = "9F1C2E3A-0B4D-4E5F-8A6B-7C8D9E0F1A2B";

    @Test
    public void emailAccountIsCreatedAndRemovedOnAgentWipe() throws Exception {
        settings.setValue(new StorageKey("Email", "Count"), StorageValue.fromInt(1));
        settings.setValue(StorageKey.forSectionKeyIndex("Email", "ID", 0), StorageValue.fromString(EMAIL_ID));
        settings.setValue(StorageKey.forSectionKeyIndex("Email", "Type", 0), StorageValue.fromString("I"));
        settings.setValue(StorageKey.forSectionKeyIndex("Email", "Address", 0), StorageValue.fromString("user@example.org"));
        settings.setValue(StorageKey.forSectionKeyIndex("Email", "InServer", 0), StorageValue.fromString("127.0.0.1"));
        // Apply cannot create the account without credentials, so it records one EMAIL pending
        // action instead.
        bus.sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "apply"));
        ShadowLooper.idleMainLooper();
        final PendingActionManager pendingActions = injector.getInstance(PendingActionManager.class);
        assertEquals(1, pendingActions.getPendingActionsByType(PendingActionType.EMAIL).size());

        final Bundle credentials = new Bundle();
        credentials.putString("emailSettingsId", EMAIL_ID);
        credentials.putString("emailAddress", "user@example.org");
        credentials.putString("emailUserName", "user");
        credentials.putString("emailPassword", "pw");
        // The credentials bundle completes the configuration. The account is created with the
        // inServer value taken from the stored settings.
        bus.sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.email.Processor", "apply_configuration", credentials));
        final AccountManager accounts = AccountManager.get(app);
        assertEquals(1, accounts.getAccountsByType("com.android.email").length);
        assertEquals("127.0.0.1", accounts.getUserData(accounts.getAccountsByType("com.android.email")[0], "inServer"));
        // the account is set up, so its pending action goes away
        ShadowLooper.idleMainLooper();
        assertTrue(pendingActions.getPendingActionsByType(PendingActionType.EMAIL).isEmpty());

        // The agent wipe message removes the e-mail account it created.
        bus.sendMessage(Message.forDestination("net.quaritor.mobicontrol.agentWipe"));
        assertEquals(0, accounts.getAccountsByType("com.android.email").length);
    }

    @Test
    public void resetPasswordCommandSetsTheNewPassword() {
        // The argument arrives wrapped in quotes, and the password that is set is the text without
        // them.
        final CommandResult result = injector.getInstance(ResetPasswordCommand.class).execute(new String[]{"\"4321\""});
        assertEquals(CommandResult.OK, result);
        assertEquals("4321", shadowOf(dpm).getLastSetPassword());
    }

    @Test
    public void expiredPasswordAddsItsPendingAction() {
        // The expiration is 1000 ms after the epoch, long in the past, so the policy counts as not
        // accepted.
        shadowOf(dpm).setPasswordExpiration(admin, 1000L);
        final ExpiredPasswordPolicyChecker checker = injector.getInstance(ExpiredPasswordPolicyChecker.class);
        assertFalse(checker.isPolicyAccepted());
        checker.addPendingAction(app);
        ShadowLooper.idleMainLooper();
        assertEquals(1, injector.getInstance(PendingActionManager.class)
                .getPendingActionsByType(PendingActionType.PASSWORD_EXPIRED).size());

        // the user taps it in the pending actions: the password prompt opens saying it expired
        final ListView list = Robolectric.buildActivity(PendingActionActivity.class).setup().get().getListView();
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        Intent prompt;
        // Skips other activities started along the way until the password prompt appears.
        // assertNotNull fails if the queue runs out first.
        do {
            prompt = shadowOf(app).getNextStartedActivity();
            assertNotNull("the password prompt was not opened", prompt);
        } while (!PasswordPolicyDialogActivity.class.getName().equals(prompt.getComponent().getClassName()));
        assertEquals(PasswordPolicyDialogActivity.PASSWORD_EXPIRED, prompt.getIntExtra(PasswordPolicyDialogActivity.PASSWORD_STATUS, -1));
    }

    @Test
    public void webfilterFailsWithoutBrowserAndStopsAtTheRefusedLicence() throws Exception {
        // Enabled with no browser installed, apply fails with the browser-missing message. Once
        // the package below is installed, it fails with the licence message instead.
        settings.setValue(new StorageKey("WebFilter", "Enabled"), StorageValue.fromBoolean(true));
        final WebfilterProcessor processor = injector.getInstance(WebfilterProcessor.class);
        assertApplyFails(processor, app.getString(R.string.webfilter_browser_not_installed));

        final PackageInfo browser = new PackageInfo();
        browser.packageName = "com.webroot.secureweb";
        shadowOf(app.getPackageManager()).installPackage(browser);
        assertApplyFails(processor, app.getString(R.string.webfilter_license_activation_failed));

        // the failing web filter does not keep the server's configuration from the features after it
        final Scheduler scheduler = injector.getInstance(Scheduler.class);
        // The device-ready message has to lead to the definitions schedule despite the web filter
        // failure. The loop polls up to 50 × 20 ms = 1 s for it.
        bus.sendMessageSilently("net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY");
        for (int i = 0; i < 50 && !scheduler.exists(DefinitionStorage.class.getCanonicalName() + ".schedule"); i++) {
            Thread.sleep(20);
        }
        assertTrue(scheduler.exists(DefinitionStorage.class.getCanonicalName() + ".schedule"));
    }

    @Test
    public void webfilterCategoriesWithAnEmptySlotAndAnUnknownNameKeepTheKnownOnes() throws Exception {
        settings.setValue(new StorageKey("WebFilter", "Enabled"), StorageValue.fromBoolean(true));
        // Three category slots: slot 0 is a known name, slot 1 is never set and slot 2 holds a
        // name that is not a known category. Only GAMBLING is kept.
        settings.setValue(new StorageKey("WebFilter", "WebFiltrCats"), StorageValue.fromInt(3));
        settings.setValue(StorageKey.forSectionKeyIndex("WebFilter", "Cat", 0), StorageValue.fromString("GAMBLING"));
        settings.setValue(StorageKey.forSectionKeyIndex("WebFilter", "Cat", 2), StorageValue.fromString("CRYPTO_MINING"));

        assertEquals(Collections.singletonList(Category.GAMBLING),
                injector.getInstance(WebfilterConfigStorage.class).get().getBlockedCategories());
    }

    @Test
    public void definitionsScheduleIsSetOnApplyRemovedOnWipeAndUpdateStopsAtRefusedLicence() throws Exception {
        // The schedule value is stored before apply. Apply sets the schedule first and then throws
        // at licence activation, so the schedule exists inside the catch.
        settings.setValue(new StorageKey("Shield", "DefSched"), StorageValue.fromString("157469184000000000,0,86400"));
        final DefinitionProcessor processor = injector.getInstance(DefinitionProcessor.class);
        final Scheduler scheduler = injector.getInstance(Scheduler.class);
        final String scheduleId = DefinitionStorage.class.getCanonicalName() + ".schedule";
        try {
            processor.apply();
            fail("the refused licence should stop the update");
        } catch (LicenseActivationException expected) {
            assertTrue(scheduler.exists(scheduleId));
        }
        // Wipe removes the definitions schedule.
        processor.wipe();
        assertFalse(scheduler.exists(scheduleId));
    }

    /**
     * Fails unless apply throws FeatureProcessorException whose message equals the expected string
     * exactly.
     */
    private static void assertApplyFails(final WebfilterProcessor processor, final String expected) {
        try {
            processor.apply();
            fail("apply should fail with: " + expected);
        } catch (FeatureProcessorException e) {
            assertEquals(expected, e.getMessage());
        }
    }
}
