/*
 * Checks that a due password-expiry check ends up as a PASSWORD_EXPIRED pending action shown in
 * the list screen. The test makes the injector's @Admin component an active admin in the
 * DevicePolicyManager shadow, with an expiry time that has already passed. It then activates the
 * admin and sends the check broadcast. After the main looper is idled, both PendingActionManager
 * and a freshly built PendingActionActivity must report one entry.
 */
package net.quaritor.mobicontrol.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Injector;
import com.google.inject.Key;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.pendingaction.PendingActionActivity;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A due password-expiry check adds its pending action, and the list screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversPolicyCheckTest {

    @Test
    public void duePolicyCheckAddsItsPendingAction() {
        Application app = RuntimeEnvironment.getApplication();
        Injector injector = BaseApplication.getInjector();
        // The admin component is taken from the injector under the @Admin qualifier, so the shadow
        // is set up for the same component the app checks.
        ComponentName admin = injector.getInstance(Key.get(ComponentName.class, Admin.class));
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        // An expiry of 1000 ms after the epoch is long past, so the check treats the password as
        // expired.
        shadowOf(dpm).setPasswordExpiration(admin, 1000L);
        injector.getInstance(AdminContext.class).activateAdmin();

        // The broadcast carries both the action and the category; idling the main looper lets the
        // receiver run before the assertions.
        app.sendBroadcast(new Intent("net.quaritor.mobicontrol.password.CHECK_EXPIRED").addCategory("net.quaritor.mobicontrol"));
        ShadowLooper.idleMainLooper();

        PendingActionManager pendingActionManager = injector.getInstance(PendingActionManager.class);
        // The expiry check must add exactly one PASSWORD_EXPIRED action.
        assertEquals(1, pendingActionManager.getPendingActionsByType(PendingActionType.PASSWORD_EXPIRED).size());
        PendingActionActivity activity = Robolectric.buildActivity(PendingActionActivity.class).setup().get();
        assertEquals(1, activity.getListView().getAdapter().getCount());
    }
}
