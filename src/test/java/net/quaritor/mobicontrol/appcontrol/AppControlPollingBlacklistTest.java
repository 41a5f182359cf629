/*
 * setUp takes the PollingBlacklistManager from the injector, blocks one package, allows one of its
 * activities and enables it. Each test sets the foreground task through the shadow
 * ActivityManager, calls applyBlacklistSettings, and then waits for a started activity. A blocked
 * foreground app should lead to a home-category start; an allowed activity should lead to none
 * within the wait.
 */
package net.quaritor.mobicontrol.appcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.appcontrol.blacklist.manual.PollingBlacklistManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The polling blacklist pushes a blocked foreground app away (home screen) and leaves allowed
 * activities alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppControlPollingBlacklistTest {
    private static final String BLOCKED = "org.example.blocked";

    private Application app;
    private PollingBlacklistManager blacklist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        blacklist = BaseApplication.getInjector().getInstance(PollingBlacklistManager.class);
        blacklist.addBlockedPackage(BLOCKED);
        // The allowed activity is given in flattened component form, package then slash then
        // class, where a leading dot stands for the package.
        blacklist.addAllowedActivity(BLOCKED + "/.Allowed");
        blacklist.setEnabled(true);
    }

    @After
    public void tearDown() {
        blacklist.reset();
    }

    /**
     * Replaces the running task list with a single task whose top activity is the given component;
     * unflattenFromString expands ".Main" to a class under the package.
     */
    private void foreground(final String shortName) {
        final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = ComponentName.unflattenFromString(shortName);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * Checks once at once, then every 20 ms until millis of sleep have passed, so 3000 gives up to
     * 150 sleeps; returns null if no start was recorded.
     */
    private Intent awaitStartedActivity(final long millis) throws InterruptedException {
        final ShadowApplication shadowApp = shadowOf(app);
        Intent started = shadowApp.getNextStartedActivity();
        for (long waited = 0; started == null && waited < millis; waited += 20) {
            Thread.sleep(20);
            started = shadowApp.getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void blockedAppIsReplacedByHome() throws Exception {
        foreground(BLOCKED + "/.Main");
        // The start may be recorded later and from another thread, so the check waits for it below
        // instead of reading it at once.
        blacklist.applyBlacklistSettings();

        final Intent started = awaitStartedActivity(3000);
        // The null check sits inside assertTrue so that a missing start fails the assertion
        // instead of throwing.
        assertTrue(started != null && started.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void allowedActivityOfABlockedAppIsLeftAlone() throws Exception {
        foreground(BLOCKED + "/.Allowed");
        blacklist.applyBlacklistSettings();

        // Absence can be shown only by waiting; one second must pass with no start recorded.
        assertNull(awaitStartedActivity(1000));
    }

    @Test
    public void enabledFlagIsNotListedAsABlockedPackage() {
        // Even after setEnabled(true) in setUp, the blocked list holds only the one package.
        assertEquals(Collections.singletonList(BLOCKED), blacklist.getListOfBlockedPackages());
    }
}
