/*
 * Runs MessageBoxCommand as a script would and checks the box it opens. show() executes the
 * command, takes the activity intent it started from the application's shadow, and builds
 * MessageBoxDialogActivity from it. The tests read the AlertDialog it shows and step the main
 * looper's clock: a timed box finishes after its timeout, and a yes/no box with no timer stays
 * until a button is pressed.
 */
package net.quaritor.mobicontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.command.MessageBoxCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UiMessageBoxTest {

    private MessageBoxDialogActivity show(String... args) {
        Application app = RuntimeEnvironment.getApplication();
        MessageBoxCommand command = BaseApplication.getInjector().getInstance(MessageBoxCommand.class);
        // The command only starts the activity, so the test builds it from the recorded intent.
        assertEquals(CommandResult.OK, command.execute(args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageBoxDialogActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MessageBoxDialogActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheTextAndClosesOnItsTimeout() {
        // The quotes around the text are stripped in the shown message; "3" is the timeout in
        // seconds.
        MessageBoxDialogActivity box = show("\"Backup finished\"", "3");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Backup finished", shadowOf(dialog).getMessage().toString());

        // Two idled seconds of a three-second timeout leave the box open; two more pass the
        // timeout and finish it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(box.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(box.isFinishing());
    }

    @Test
    public void yesNoTypeOffersYesAndNoAndStaysWithoutTimeout() {
        // As the assertions show, "NO_TIMER" turns the timeout off and type "2" gives Yes and No
        // buttons.
        MessageBoxDialogActivity box = show("Continue?", "NO_TIMER", "2");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(box.getString(R.string.str_yes), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(box.getString(R.string.str_no), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Sixty idled seconds with the box still open show that no timer runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(box.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.isFinishing());
    }
}
