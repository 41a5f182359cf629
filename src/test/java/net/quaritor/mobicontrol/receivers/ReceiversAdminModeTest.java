/*
 * Drives AdminModeDirector through its password dialog inside a Robolectric activity. setUp stores
 * the SHA-1 of "secret" as the admin password and records every action sent to the feature
 * destination. Each test types a password into the dialog and presses the positive button. A wrong
 * password must show the invalid-password toast and leave admin mode off. The right one must lead
 * to rollback and suspend feature actions and turn admin mode on; the test polls until suspend
 * arrives.
 */
package net.quaritor.mobicontrol.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The admin password dialog: a wrong password is refused, the right one rolls the features back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversAdminModeTest {

    /**
     * A screen that, like the kiosk, supplies the busy dialog the director shows while rolling back.
     */
    public static class HostActivity extends Activity {
        /**
         * Returns a ProgressDialog for any id, so every dialog the director asks this activity to
         * create is a busy dialog.
         */
        @Override
        protected Dialog onCreateDialog(int id) {
            return new ProgressDialog(this);
        }
    }

    /**
     * Wrapped as a synchronized list so the listener's add calls and the test's contains calls
     * each run under the list's lock.
     */
    private final List<String> featureActions = Collections.synchronizedList(new ArrayList<String>());
    private AdminModeDirector director;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Injector injector = BaseApplication.getInjector();
        // Only the hash is stored, so the director must hash the typed text before comparing:
        // "secret" matches and "guess" does not.
        injector.getInstance(SettingsStorage.class).setValue(StorageKey.fromString(AdminModeDirector.AUTH_ADMIN_PASSWORD),
                StorageValue.fromString(StringUtils.getSha1("secret")));
        injector.getInstance(MessageBus.class).registerListener("net.quaritor.mobicontrol.feature", new MessageListener() {
            @Override
            public void receive(Message message) {
                featureActions.add(message.getAction());
            }
        });
        director = injector.getInstance(AdminModeDirector.class);
        // setup() takes the activity through create, start and resume, so it can host the
        // director's dialogs.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private void enterPassword(String password) {
        // Opens the password dialog, which ShadowAlertDialog.getLatestDialog then returns.
        director.attemptAdminMode(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work queued by the click, such as the refusal toast.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wrongPasswordIsRefused() {
        enterPassword("guess");

        assertEquals(activity.getString(R.string.lockdown_invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(featureActions.contains("rollback"));
        assertFalse(director.isAdminMode());
    }

    @Test
    public void rightPasswordRollsTheFeaturesBack() throws Exception {
        enterPassword("secret");
        // Polls up to 100 times, 20 ms apart (about 2 s), idling the main looper each round so
        // queued steps run, and stops once suspend has arrived. If it never comes, the assertions
        // below fail.
        for (int i = 0; i < 100 && !featureActions.contains("suspend"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(featureActions.contains("rollback"));
        assertTrue(featureActions.contains("suspend"));
        assertTrue(director.isAdminMode());
    }
}
