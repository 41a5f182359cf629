package net.quaritor.mobicontrol.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.net.ConnectivityManager;

import com.google.inject.Injector;
import com.google.inject.Key;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The receivers act when Android delivers their broadcasts to the running program.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversJobsTest {

    private Application app;
    private Injector injector;
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        injector = BaseApplication.getInjector();
    }

    private void listen(String destination) {
        injector.getInstance(MessageBus.class).registerListener(destination, new MessageListener() {
            @Override
            public void receive(Message message) {
                messages.add(message);
            }
        });
    }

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
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootCompleteStartsTheService() throws Exception {
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = null;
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
        messagingApp.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn.add(intent);
            }
        }, messagingApp);

        app.sendOrderedBroadcast(smsIntent("just a text"), null);
        ShadowLooper.idleMainLooper();
        assertEquals("another SMS passes", 1, passedOn.size());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        app.sendOrderedBroadcast(smsIntent("%MC% hello agent"), null);
        ShadowLooper.idleMainLooper();
        assertEquals("ours is consumed", 1, passedOn.size());
        assertEquals("hello agent", shadowOf(shadowOf(notificationManager).getAllNotifications().get(0)).getContentText().toString());
        assertFalse(injector.getInstance(EventJournal.class).getEvents().isEmpty());
    }

    @Test
    public void connectivityUpConnectsAnEnrolledDevice() {
        injector.getInstance(SettingsStorage.class).setValue(StorageKey.forSectionAndKey("Enrolment", "_Enrolled"), StorageValue.fromBoolean(true));
        listen("net.quaritor.mobicontrol.service.Control");
        listen("net.quaritor.mobicontrol.in.roaming");

        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertTrue(received("net.quaritor.mobicontrol.service.Control", "CONNECT_SILENT"));
        assertTrue(received("net.quaritor.mobicontrol.in.roaming", "off"));
    }

    @Test
    public void deviceAdminEnabledRemovesAndDisabledAddsThePendingAction() {
        PendingActionManager pendingActionManager = injector.getInstance(PendingActionManager.class);
        ComponentName admin = injector.getInstance(Key.get(ComponentName.class, Admin.class));
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        injector.getInstance(net.quaritor.mobicontrol.admin.DeviceAdminNotificationManager.class).addNotification();
        assertFalse(pendingActionManager.getPendingActionsByType(PendingActionType.DEVICE_ADMIN).isEmpty());

        shadowOf(dpm).setActiveAdmin(admin);
        deliver(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        assertTrue(pendingActionManager.getPendingActionsByType(PendingActionType.DEVICE_ADMIN).isEmpty());

        dpm.removeActiveAdmin(admin);
        deliver(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        assertEquals(1, pendingActionManager.getPendingActionsByType(PendingActionType.DEVICE_ADMIN).size());
    }

    /**
     * A GSM SMS-DELIVER PDU with a 7-bit text from +15551234567.
     */
    private static Intent smsIntent(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        int[] header = {0x00, 0x04, 0x0B, 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, 0xF7, 0x00, 0x00,
                0x62, 0x21, 0x61, 0x80, 0x00, 0x00, 0x00, text.length()};
        for (int b : header) {
            pdu.write(b);
        }
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            buffer |= (text.charAt(i) & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xFF);
                buffer >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(buffer & 0xFF);
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
