/*
 * Sends the broadcasts Android would deliver to the agent's manifest receivers and checks what
 * follows: services or activities started, notifications and toasts, pending actions and messages
 * on the agent's message bus. Bus messages from every destination passed to listen go into one
 * synchronized list, searched by received and messageTo. Several effects arrive later, so some
 * tests poll with sleeps and looper idling before asserting. The last tests call script commands
 * and a bound AIDL service directly. smsIntent builds the raw SMS payload the SMS test broadcasts.
 */
package net.quaritor.mobicontrol.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.telephony.TelephonyManager;

import com.garravel.android.aidl.IMDMClientService;
import com.garravel.android.aidl.MCNitroDeskClientService;
import com.garravel.android.aidl.RegisterRequest;
import com.garravel.android.aidl.ServiceResponse;
import com.google.inject.Injector;
import com.google.inject.Key;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.appcontrol.command.MdmInstallCommand;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.script.CommandExecutor;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptParser;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

/**
 * The receivers act when Android delivers their broadcasts to the running program.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversJobsTest {

    private Application app;
    private Injector injector;
    /**
     * Shared by every listener that listen registers. received and messageTo lock on it while
     * iterating, as a synchronized list requires for iteration.
     */
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        injector = BaseApplication.getInjector();
    }

    /**
     * Each call adds one more listener, so messages for every listened destination collect in the
     * same list.
     */
    private void listen(String destination) {
        injector.getInstance(MessageBus.class).registerListener(destination, new MessageListener() {
            @Override
            public void receive(Message message) {
                messages.add(message);
            }
        });
    }

    /**
     * A null action matches any action at the destination; the first match returns true.
     */
    private boolean received(String destination, String action) {
        synchronized (messages) {
            for (Message message : messages) {
                if (message.isSameDestination(destination) && (action == null || message.isSameAction(action))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the intent as Android does; the receiver the manifest declares for it takes it on the main looper.
     */
    private void deliver(Intent intent) {
        // Idling the main looper runs the receiver's onReceive before the caller's assertions.
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Robolectric registers the manifest receivers with their actions only, so an intent that carries data (a
     * package) is handed to the receivers of its action the way Android would match it.
     */
    private void deliverWithData(Intent intent) {
        // The lookup uses a bare intent with only the action, but each receiver gets the original
        // intent so it can read the package from its data URI. Receivers run directly on the test
        // thread.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(intent.getAction()))) {
            receiver.onReceive(app, intent);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootCompleteStartsTheService() throws Exception {
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = null;
        // Polls up to 150 times, 100 ms apart (about 15 s), idling the looper each round, until a
        // service start is recorded.
        for (int i = 0; i < 150 && started == null; i++) {
            ShadowLooper.idleMainLooper();
            started = shadowOf(app).getNextStartedService();
            Thread.sleep(100);
        }
        assertNotNull("service started", started);
        assertEquals(MobiControlService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void mcSmsPostsNotificationAndJournalAndIsConsumed() {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Intent> passedOn = new ArrayList<Intent>();
        IntentFilter messagingApp = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Priority -1 places this receiver after receivers at the default priority 0, so it sees
        // an SMS only if no earlier receiver aborted the ordered broadcast.
        messagingApp.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn.add(intent);
            }
        }, messagingApp);

        // An ordered broadcast lets a receiver abort it. A text without the prefix must reach the
        // later receiver and post no notification.
        app.sendOrderedBroadcast(smsIntent("just a text"), null);
        ShadowLooper.idleMainLooper();
        assertEquals("another SMS passes", 1, passedOn.size());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        // With the %MC% prefix the message is consumed, so the later receiver's count stays at 1.
        // The notification shows the text after the prefix, "hello agent".
        app.sendOrderedBroadcast(smsIntent("%MC% hello agent"), null);
        ShadowLooper.idleMainLooper();
        assertEquals("ours is consumed", 1, passedOn.size());
        assertEquals("hello agent", shadowOf(shadowOf(notificationManager).getAllNotifications().get(0)).getContentText().toString());
        assertFalse(injector.getInstance(EventJournal.class).getEvents().isEmpty());
    }

    @Test
    public void connectivityUpConnectsAnEnrolledDevice() {
        // Marks the device as enrolled, the condition this test relies on for the CONNECT_SILENT
        // request.
        injector.getInstance(SettingsStorage.class).setValue(StorageKey.forSectionAndKey("Enrolment", "_Enrolled"), StorageValue.fromBoolean(true));
        listen("net.quaritor.mobicontrol.service.Control");
        listen("net.quaritor.mobicontrol.in.roaming");

        // Uses Robolectric's default active network and no roaming, so the agent should connect
        // and publish roaming "off".
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertTrue(received("net.quaritor.mobicontrol.service.Control", "CONNECT_SILENT"));
        assertTrue(received("net.quaritor.mobicontrol.in.roaming", "off"));
    }

    @Test
    public void connectivityLostWhileRoamingDisconnectsAndPublishesRoaming() {
        // No active network combined with roaming must give DISCONNECT and roaming "on".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        listen("net.quaritor.mobicontrol.service.Control");
        listen("net.quaritor.mobicontrol.in.roaming");

        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertTrue(received("net.quaritor.mobicontrol.service.Control", "DISCONNECT"));
        assertTrue(received("net.quaritor.mobicontrol.in.roaming", "on"));
    }

    @Test
    public void deviceAdminEnabledRemovesAndDisabledAddsThePendingAction() {
        PendingActionManager pendingActionManager = injector.getInstance(PendingActionManager.class);
        ComponentName admin = injector.getInstance(Key.get(ComponentName.class, Admin.class));
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Adds the device admin pending action first, so the enable broadcast has one to remove.
        injector.getInstance(net.quaritor.mobicontrol.admin.DeviceAdminNotificationManager.class).addNotification();
        assertFalse(pendingActionManager.getPendingActionsByType(PendingActionType.DEVICE_ADMIN).isEmpty());

        // The admin is marked active before the broadcast, as Android would have it.
        shadowOf(dpm).setActiveAdmin(admin);
        deliver(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        assertTrue(pendingActionManager.getPendingActionsByType(PendingActionType.DEVICE_ADMIN).isEmpty());

        // the user sets a password that meets the policy: its pending action goes
        pendingActionManager.add(new PendingAction(PendingActionType.PASSWORD_POLICY, "password", "", Message.forDestination("x")));
        // Makes the password check pass, so the receiver drops the PASSWORD_POLICY action.
        shadowOf(dpm).setActivePasswordSufficient(true);
        deliver(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED).setComponent(admin));
        // Advances the looper clock by 2 seconds, running work the password receiver posted with a
        // delay.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(pendingActionManager.getPendingActionsByType(PendingActionType.PASSWORD_POLICY).isEmpty());

        // Once the admin is removed, the disable broadcast must add back exactly one DEVICE_ADMIN
        // action.
        dpm.removeActiveAdmin(admin);
        deliver(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        assertEquals(1, pendingActionManager.getPendingActionsByType(PendingActionType.DEVICE_ADMIN).size());
    }

    @Test
    public void ownPackageReplacedReopensTheSplashWhichRemindsOfDeviceAdmin() {
        // The test relies on this setting being true for the replaced-package receiver to reopen
        // the splash screen.
        injector.getInstance(SettingsStorage.class).setValue(MdmInstallCommand.IN_FOREGROUND_KEY, StorageValue.fromBoolean(true));
        PendingActionManager pendingActionManager = injector.getInstance(PendingActionManager.class);

        // The package URI names the agent's own package, so this is an upgrade of the agent
        // itself.
        deliverWithData(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));

        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing agentUpgraded extra fails this check.
        assertEquals(1, splash.getIntExtra("agentUpgraded", 0));
        assertEquals(1, pendingActionManager.getPendingActionsByType(PendingActionType.DEVICE_ADMIN).size());
        // the splash screen reads the upgrade extra and adds the reminder on its own
        pendingActionManager.deleteByType(PendingActionType.DEVICE_ADMIN);
        // Building the activity with the same intent runs its creation, which must add the
        // reminder back.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        assertEquals(1, pendingActionManager.getPendingActionsByType(PendingActionType.DEVICE_ADMIN).size());
    }

    @Test
    public void addedTouchDownIsReadAndAnnouncedAsInstalled() throws Exception {
        listen("net.quaritor.mobicontrol.touchdown.read");
        listen("net.quaritor.mobicontrol.PACKAGE_INSTALLED");

        deliverWithData(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.nitrodesk.nitroid")));

        assertTrue(received("net.quaritor.mobicontrol.touchdown.read", null));
        // The read message is checked at once, but the installed message can arrive later, so this
        // polls up to 100 times, 50 ms apart (about 5 s).
        for (int i = 0; i < 100 && !received("net.quaritor.mobicontrol.PACKAGE_INSTALLED", null); i++) {
            Thread.sleep(50);
        }
        // messageTo returns the first message for that destination; its "package" extra must name
        // the added package.
        assertEquals("com.nitrodesk.nitroid", messageTo("net.quaritor.mobicontrol.PACKAGE_INSTALLED").getExtraData().getString("package"));
    }

    @Test
    public void blacklistedOutgoingCallIsEndedWhenTheLineGoesOffHook() throws Exception {
        // An active device admin is set up first, before the call-blocking settings are applied.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(injector.getInstance(Key.get(ComponentName.class, Admin.class)));
        injector.getInstance(AdminContext.class).activateAdmin();
        SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        settings.setValue(new StorageKey("CallBlocking", "OutgoingMode"), StorageValue.fromInt(1));
        // 5551234 goes in the first outgoing-number slot, with OutgoingMode and Notify set to 1.
        // The feature apply message below then applies these settings before the call.
        settings.setValue(new StorageKey("CallBlocking", "OutNumber1"), StorageValue.fromString("5551234"));
        settings.setValue(new StorageKey("CallBlocking", "Notify"), StorageValue.fromInt(1));
        ShadowLooper.idleMainLooper();
        injector.getInstance(MessageBus.class).sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "apply"));

        // The outgoing-call broadcast comes first with the number. The OFFHOOK state change that
        // follows is what the test expects to end the call and show a toast with that number.
        deliver(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        ShadowLooper.idleMainLooper();

        // Exactly one toast, the one naming the blocked number.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("5551234"));
    }

    @Test
    public void userPresentReachesTheBus() {
        listen("net.quaritor.mobicontrol.USER_PRESENT");

        deliver(new Intent(Intent.ACTION_USER_PRESENT));

        assertTrue(received("net.quaritor.mobicontrol.USER_PRESENT", null));
    }

    @Test
    public void deviceAdminEnabledUninstallsTheLeftoverInstaller() throws Exception {
        PackageManager packageManager = app.getPackageManager();
        // Two packages are installed so the test can check that only the one named
        // net.quaritor.mobicontrol.installer is removed.
        shadowOf(packageManager).installPackage(packageInfo("net.quaritor.mobicontrol.installer"));
        shadowOf(packageManager).installPackage(packageInfo("com.example.notes"));
        ComponentName admin = injector.getInstance(Key.get(ComponentName.class, Admin.class));
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);

        deliver(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));

        ShadowPackageInstaller installer = shadowOf(packageManager.getPackageInstaller());
        // Polls up to 100 times, 50 ms apart. A non-null status receiver means an uninstall was
        // requested for that package.
        for (int i = 0; i < 100 && installer.getLastUninstalledStatusReceiver("net.quaritor.mobicontrol.installer") == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(installer.getLastUninstalledStatusReceiver("net.quaritor.mobicontrol.installer"));
        assertNull(installer.getLastUninstalledStatusReceiver("com.example.notes"));
    }

    @Test
    public void devadminScriptCommandAsksForAdminWithOneAndDropsItWithZero() {
        ComponentName admin = injector.getInstance(Key.get(ComponentName.class, Admin.class));
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        CommandExecutor executor = injector.getInstance(CommandExecutor.class);
        ScriptParser parser = injector.getInstance(ScriptParser.class);

        // "__devadmin 1" must succeed and leave exactly one DEVICE_ADMIN pending action.
        assertEquals(CommandResult.OK, executor.execute(parser.parse("__devadmin 1")));
        assertEquals(1, injector.getInstance(PendingActionManager.class).getPendingActionsByType(PendingActionType.DEVICE_ADMIN).size());

        shadowOf(dpm).setActiveAdmin(admin);
        // With the admin active, "__devadmin 0" must deactivate it.
        assertEquals(CommandResult.OK, executor.execute(parser.parse("__devadmin 0")));
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void touchDownRegistersThroughTheAidlServiceAndIsSentItsConfiguration() throws Exception {
        // TouchDown, signed with its known certificate, answers on its own service
        Field certificate = MCNitroDeskClientService.class.getDeclaredField("SIGNATURE_NITRODESK_TOUCHDOWN_1x");
        // setAccessible allows reading the field even if it is not public; get(null) reads it as a
        // static field.
        certificate.setAccessible(true);
        PackageInfo touchDown = packageInfo("com.nitrodesk.nitroid");
        // The installed package is signed with that certificate, so the service's signature check
        // can pass.
        touchDown.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        shadowOf(app.getPackageManager()).installPackage(touchDown);
        // the registration comes from TouchDown's own process
        shadowOf(app.getPackageManager()).setPackagesForUid(Binder.getCallingUid(), "com.nitrodesk.nitroid");
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // When the service binds to this component, Robolectric hands it this stub, which records
        // each register and command call in calls.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.nitrodesk.nitroid", "com.nitrodesk.nitroid.MdmService"),
                new IMDMClientService.Stub() {
                    @Override
                    public ServiceResponse doRegister(RegisterRequest reg) {
                        calls.add("register " + reg.clientName + " " + reg.isResponse);
                        return new ServiceResponse(0, "ok");
                    }

                    @Override
                    public ServiceResponse doCommand(String message) {
                        calls.add("command " + message);
                        return new ServiceResponse(0, "ok");
                    }

                    @Override
                    public ServiceResponse configComplete(String message) {
                        // Not used by this test, so it returns null.
                        return null;
                    }

                    @Override
                    public ServiceResponse requestConfig() {
                        return null;
                    }
                });
        Intent bind = new Intent().setClassName(app, MCNitroDeskClientService.class.getName());
        // onBind gives the service's binder, wrapped here as the client interface the test calls.
        IMDMClientService client = IMDMClientService.Stub.asInterface(
                Robolectric.buildService(MCNitroDeskClientService.class, bind).create().get().onBind(bind));

        // A request naming a package other than the signed, uid-mapped one gets result code 1; the
        // matching one gets 0.
        assertEquals(1, client.doRegister(registration("com.example.forged")).resultCode);
        assertEquals(0, client.doRegister(registration("com.nitrodesk.nitroid")).resultCode);
        ShadowLooper.idleMainLooper();
        // The first recorded call is the service registering back with the stub, with isResponse
        // 1.
        assertEquals("register SOTI 1", calls.get(0));
        assertEquals(MCNitroDeskClientService.INTENT_NITRODESK_SERVICE,
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        // Sets the static cachedXML. requestConfig answers 0 right away, and the XML reaches the
        // stub later as a doCommand call, so this polls up to 100 times, 50 ms apart.
        MCNitroDeskClientService.cachedXML = "<config/>";
        assertEquals(0, client.requestConfig().resultCode);
        for (int i = 0; i < 100 && calls.size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("command <config/>", calls.get(1));
    }

    private Message messageTo(String destination) {
        synchronized (messages) {
            for (Message message : messages) {
                if (message.isSameDestination(destination)) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Sets only the package name, on the PackageInfo and on its ApplicationInfo.
     */
    private static PackageInfo packageInfo(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }

    /**
     * The service class name is derived from the package name, for example "com.example.forged"
     * gives "com.example.forged.MdmService".
     */
    private static RegisterRequest registration(String packageName) {
        RegisterRequest request = new RegisterRequest();
        request.clientName = "TouchDown";
        request.agentPackageName = packageName;
        request.agentServiceClassName = packageName + ".MdmService";
        return request;
    }

    /**
     * A GSM SMS-DELIVER PDU with a 7-bit text from +15551234567.
     */
    private static Intent smsIntent(String text) {
        // The fixed header's last byte is the text's length in characters, followed by the packed
        // text.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        int[] header = {0x00, 0x04, 0x0B, 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, 0xF7, 0x00, 0x00,
                0x62, 0x21, 0x61, 0x80, 0x00, 0x00, 0x00, text.length()};
        for (int b : header) {
            pdu.write(b);
        }
        int buffer = 0;
        int bits = 0;
        // Packs seven bits per character, filling each byte from the lowest bits upward. For "hi",
        // 'h' (0x68) fills bits 0 to 6. 'i' (0x69) shifted by 7 gives buffer 0x34E8 and 14 bits,
        // so 0xE8 is written, leaving 0x34 and 6 bits.
        for (int i = 0; i < text.length(); i++) {
            buffer |= (text.charAt(i) & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xFF);
                buffer >>= 8;
                bits -= 8;
            }
        }
        // Flushes any leftover bits as a last byte, so "hi" ends with 0x34 and 8 characters take 7
        // bytes.
        if (bits > 0) {
            pdu.write(buffer & 0xFF);
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // "pdus", an array of raw PDUs, and "format" are the extras Android's SMS_RECEIVED intent
        // carries for reading the messages.
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
