/*
 * Checks the device-admin pending action end to end in Robolectric, using the application's shared
 * injector. The first test adds the action through DeviceAdminNotificationManager, builds
 * PendingActionActivity, clicks its only row and searches the started activities for
 * DeviceAdminPolicyActivity. The second test adds the same action, then finds the nagger alarm by
 * its intent action and fires it. It checks that PendingActionUiDispatcher is started and that the
 * alarm is set again further out.
 */
package net.quaritor.mobicontrol.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ListView;

import com.google.inject.Injector;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.DeviceAdminNotificationManager;
import net.quaritor.mobicontrol.admin.DeviceAdminPolicyActivity;
import net.quaritor.mobicontrol.pendingaction.PendingActionActivity;
import net.quaritor.mobicontrol.pendingaction.PendingActionUiDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The pending-action list shows the DEVICE_ADMIN action, and tapping it opens the device admin prompt; the nagger
 * brings the pending actions back on its alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversPendingActionTest {

    @Test
    public void listShowsThePendingActionAndTapOpensItsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Injector injector = BaseApplication.getInjector();
        injector.getInstance(DeviceAdminNotificationManager.class).addNotification();

        PendingActionActivity activity = Robolectric.buildActivity(PendingActionActivity.class).setup().get();
        ListView list = activity.getListView();
        // Exactly one row is expected, because the notification added above is the only pending
        // action in a fresh application.
        assertEquals(1, list.getAdapter().getCount());

        // The click may post its work, so the main looper is idled before the started activities
        // are read.
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();

        Intent started;
        Intent adminPrompt = null;
        // Drains every started activity and keeps the last one aimed at DeviceAdminPolicyActivity;
        // intents without a component are skipped, which is why the null check comes before
        // getClassName.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && DeviceAdminPolicyActivity.class.getName().equals(started.getComponent().getClassName())) {
                adminPrompt = started;
            }
        }
        assertNotNull("device admin prompt opened", adminPrompt);
    }

    @Test
    public void naggerAlarmReopensThePendingActionsAndComesBackLater() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        BaseApplication.getInjector().getInstance(DeviceAdminNotificationManager.class).addNotification();

        // The first nagger alarm is due 10 * 1000 = 10000 ms after now; the exact match relies on
        // the Robolectric clock not moving between scheduling and this check.
        ShadowAlarmManager.ScheduledAlarm speedCheck = naggerAlarm(alarms);
        assertEquals(SystemClock.elapsedRealtime() + 10 * 1000, speedCheck.getTriggerAtMs());
        // Nothing may have been started before the alarm fires.
        assertNull(shadowOf(app).getNextStartedActivity());
        alarms.fireAlarm(speedCheck);
        ShadowLooper.idleMainLooper();

        assertEquals(PendingActionUiDispatcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Firing reschedules the nagger 15 * 60 * 1000 = 900000 ms ahead, so naggerAlarm is looked
        // up again to read the new alarm.
        assertEquals(SystemClock.elapsedRealtime() + 15 * 60 * 1000, naggerAlarm(alarms).getTriggerAtMs());
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries the NAGGER action, or null if
     * none matches; the callers dereference the result, so a missing alarm surfaces as a
     * NullPointerException.
     */
    private static ShadowAlarmManager.ScheduledAlarm naggerAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("net.quaritor.mobicontrol.policy.messagebus.NAGGER".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
