/*
 * A single Robolectric test of incoming-call blocking. It makes the agent a device admin, stores a
 * blocking policy in settings and applies all features over the message bus. It then rings the
 * shadow telephony manager first with a listed number and then with an unlisted one. The toast
 * count stays at one after the second call, which shows that only the listed number was acted on.
 */
package net.quaritor.mobicontrol.featuresb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.inject.Injector;
import com.google.inject.Key;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.admin.AdminContext;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeaturesBCallPolicyTest {

    @Test
    public void blacklistedIncomingCallIsEndedAndAllowedOneIsNot() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Injector injector = BaseApplication.getInjector();
        // The admin has to be active both in the shadow DevicePolicyManager and in AdminContext
        // before the apply.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(injector.getInstance(Key.get(ComponentName.class, Admin.class)));
        injector.getInstance(AdminContext.class).activateAdmin();
        final SettingsStorage settings = injector.getInstance(SettingsStorage.class);
        // IncomingMode 1 with numbered InNumber entries. Entry 1 is malformed, and entry 2 is the
        // number the first call uses.
        settings.setValue(new StorageKey("CallBlocking", "IncomingMode"), StorageValue.fromInt(1));
        // an entry that is no valid pattern does not stop the entries after it
        settings.setValue(new StorageKey("CallBlocking", "InNumber1"), StorageValue.fromString("416) 5559999"));
        settings.setValue(new StorageKey("CallBlocking", "InNumber2"), StorageValue.fromString("5551234"));
        // Notify 1 makes a blocked call show a toast, and the test counts those toasts.
        settings.setValue(new StorageKey("CallBlocking", "Notify"), StorageValue.fromInt(1));
        final MessageBus bus = injector.getInstance(MessageBus.class);
        // Runs any pending main-looper work before the apply message is sent.
        ShadowLooper.idleMainLooper();
        bus.sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "apply"));

        final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The ringing state carries the listed number. Idling the looper lets the call listener
        // act and post its toast.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("5551234"));

        // Returning to IDLE makes the next RINGING a new state change instead of a repeat of the
        // current state.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550000");
        ShadowLooper.idleMainLooper();
        // The count is still 1, so the unlisted number produced no toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
