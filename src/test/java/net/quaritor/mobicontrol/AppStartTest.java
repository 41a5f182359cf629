/*
 * Runs the agent's start under Robolectric with the injector the Application has already built.
 * Each test launches SplashActivity or sends a service command on the MessageBus, then reads what
 * Robolectric recorded as the next started activity or service. Configuration reaches the agent by
 * three routes: none at all, which leads to enrollment, a setup file on external storage, or
 * extras in the launch Intent; the last two lead to Main. Two tests call
 * BaseApplication.rollbackAndRestart and re-fetch the injector to check what survives into a
 * freshly built graph.
 */
package net.quaritor.mobicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.inject.Injector;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyStore;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.quaritor.comm.Constants;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.appcontrol.MdmV1ApplicationManager;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.ui.Main;
import net.quaritor.mobicontrol.ui.SplashActivity;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentActivity;
import net.quaritor.mobicontrol.util.StringUtils;
import net.quaritor.ssl.LocalKeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start as Android runs it: the application builds the graph, the launcher opens
 * the first screen, service commands sent on the bus reach the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void unconfiguredLaunchOpensEnrollment() {
        // Checks that the manifest's Application built the injector before any activity starts, so
        // the launch below runs against the real graph.
        assertTrue(BaseApplication.hasInjector());
        // setup() drives the activity through create, start and resume; with no stored
        // configuration it forwards to enrollment, and that start is recorded rather than shown.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        // getNextStartedActivity returns the oldest recorded start, or null if there was none, in
        // which case next.getComponent() throws instead of failing the assertion.
        final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EnrollmentActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void setupIniOnDeviceStorageConfiguresTheAgentWhichGoesToMain() throws Exception {
        // The file name comes from the R.string.setupfile resource, and the file is placed at the
        // root of external storage.
        final File ini = new File(android.os.Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.setupfile));
        // Creates the storage root in Robolectric's file system if it is absent; the FileWriter
        // below fails without it.
        ini.getParentFile().mkdirs();
        final KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        serverKeys.load(getClass().getResourceAsStream("/comm/stub-server.p12"), "stubpass".toCharArray());
        // The certificate from the test PKCS12 store is hex-encoded from its DER bytes, the form
        // the RootCA entry takes in the file.
        final String rootCa = StringUtils.byteArrayToHex(serverKeys.getCertificate("stub-server").getEncoded());
        final FileWriter writer = new FileWriter(ini);
        // INI layout: sections in brackets followed by key=value lines, giving the deployment
        // server, the site name, the device class and the root certificate.
        writer.write("[Connection]\nDeploySvr1=127.0.0.1:5494\n[Info]\nSiteName=Site A\n[Device]\nDeviceClass=Class A\nRootCA="
                + rootCa + "\n");
        writer.close();

        // Same launch as the first test, but with the setup file present the splash screen
        // forwards to Main instead of enrollment.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // The value is read back under the same section and key as in the file, showing the file
        // was copied into SettingsStorage; the "" default makes a missing value fail the
        // comparison rather than throw.
        assertEquals("Site A", BaseApplication.getInjector().getInstance(SettingsStorage.class)
                .getValue(StorageKey.forSectionAndKey("Info", "SiteName")).getString(""));

        // Rebuilds the graph from stored state; the root CA check after it shows the certificate
        // from the file reached the LocalKeyStore.
        BaseApplication.rollbackAndRestart();
        assertTrue(BaseApplication.getInjector().getInstance(LocalKeyStore.class).hasRootCA());
    }

    @Test
    public void installerHandOverExtrasAreStoredAndTheAgentGoesToMain() {
        final SettingsStorage settings = BaseApplication.getInjector().getInstance(SettingsStorage.class);
        // An enrollment id is stored before the launch so the check further down can show that the
        // handover removes it.
        settings.setValue(Constants.FULL_ENROLMENT_ID, StorageValue.fromString("KNOWNID1"));
        // startedFrom=1 plus three settings keys taken from Constants, so the extra names match
        // the settings keys they are stored under.
        final Intent handOver = new Intent(Intent.ACTION_MAIN).putExtra("startedFrom", 1)
                .putExtra(Constants.FULL_DEPLOYSVR1.getKey(), "127.0.0.1:5494")
                .putExtra(Constants.FULL_SITE_NAME.getKey(), "Site A")
                .putExtra(Constants.FULL_DEVICE_CLASS.getKey(), "Class A");

        Robolectric.buildActivity(SplashActivity.class, handOver).setup();

        final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // The startedFrom extra is passed on to Main; the default of 0 makes a dropped extra fail.
        assertEquals(1, next.getIntExtra("startedFrom", 0));
        assertEquals("127.0.0.1:5494", settings.getValue(Constants.FULL_DEPLOYSVR1).getString(null));
        // The handover clears the stored enrollment id even though no extra named it, yet
        // ConnectionSettings below still reports the device as enrolled.
        assertNull(settings.getValue(Constants.FULL_ENROLMENT_ID).getString(null));
        assertTrue(BaseApplication.getInjector().getInstance(ConnectionSettings.class).isEnrolled());
    }

    @Test
    public void serviceCommandOnBusReachesServiceWhichPushesDeviceInfo() throws Exception {
        final Injector injector = BaseApplication.getInjector();
        final LinkedBlockingQueue<Message> pushed = new LinkedBlockingQueue<Message>();
        // The listener is registered before the command is sent so the pushed message is not
        // missed; the blocking queue hands it from the delivering thread to the test thread.
        injector.getInstance(MessageBus.class).registerListener("net.quaritor.mobicontrol.CONNECTION_MANAGER", new MessageListener() {
            @Override
            public void receive(final Message message) {
                pushed.add(message);
            }
        });

        // Sending the command on the bus only records a service start carrying the command name in
        // the "params" extra; nothing runs until the service is built below.
        injector.getInstance(MessageBus.class).sendMessage(ServiceCommand.SEND_DEVICEINFO.asMessage());
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MobiControlService.class.getName(), started.getComponent().getClassName());
        assertEquals("SEND_DEVICEINFO", started.getStringExtra("params"));

        // Creates the service and delivers the recorded intent with start id 1, as Android would.
        Robolectric.buildService(MobiControlService.class, started).create().startCommand(0, 1);
        Message message = null;
        // Up to 100 rounds of draining the main looper and then waiting up to 100 ms, so about 10
        // s at most; the loop stops as soon as a message arrives.
        for (int i = 0; i < 100 && message == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            message = pushed.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(message);
        assertEquals("send_device_info", message.getAction());
    }

    @Test
    public void foregroundNotificationOpensTheApp() throws Exception {
        // SET_FOREGROUND is delivered the same way; the running service then posts a foreground
        // notification.
        BaseApplication.getInjector().getInstance(MessageBus.class).sendMessage(ServiceCommand.SET_FOREGROUND.asMessage());
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final MobiControlService service = Robolectric.buildService(MobiControlService.class, started).create().startCommand(0, 1).get();
        // Waits up to 100 × 50 ms = 5 s for the notification; if none is posted, the lookup below
        // throws a NullPointerException.
        for (int i = 0; i < 100 && shadowOf(service).getLastForegroundNotification() == null; i++) {
            Thread.sleep(50);
        }

        // The contentIntent is a PendingIntent whose saved intent is what a tap launches;
        // resolving it through the package manager names the activity that opens.
        final Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }

    @Test
    public void enforcedSamsungMdmTakesEffectAfterRestart() {
        final Injector before = BaseApplication.getInjector();
        // Enforces SAMSUNG_MDM3 at API level 15, unsigned; the injector held in before keeps its
        // old bindings.
        before.getInstance(AgentConfigurationManager.class).enforceMdm(new ApiConfiguration(Vendor.SAMSUNG, Mdm.SAMSUNG_MDM3, 15, false));

        // Builds a new injector whose bindings follow the enforced configuration.
        BaseApplication.rollbackAndRestart();

        final Injector after = BaseApplication.getInjector();
        assertNotSame(before, after);
        assertEquals(Mdm.SAMSUNG_MDM3, after.getInstance(AgentConfigurationManager.class).getActive().getMdm());
        // With SAMSUNG_MDM3 active, ApplicationManager is bound to MdmV1ApplicationManager.
        assertTrue(after.getInstance(ApplicationManager.class) instanceof MdmV1ApplicationManager);
    }
}
