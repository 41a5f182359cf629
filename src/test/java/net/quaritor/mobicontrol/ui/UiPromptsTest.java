/*
 * Robolectric tests of the agent's prompts: terms and conditions, generic install, password policy
 * and storage encryption. setUp makes DeviceAdminAdapter the active admin and records every action
 * sent to the service command destination, so tests can check which commands a prompt sent. Each
 * test reaches its prompt through a bus message, a pending action or a start intent, then builds
 * the activity, presses its button and checks stored state, the recorded commands or the next
 * started activity.
 */
package net.quaritor.mobicontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.InstallSessions;
import net.quaritor.mobicontrol.Messages;
import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.admin.DeviceAdminAdapter;
import net.quaritor.mobicontrol.auth.PasswordPolicyNotificationManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.tnc.AgentTcState;
import net.quaritor.mobicontrol.tnc.TcActivity;
import net.quaritor.mobicontrol.tnc.TcState;
import net.quaritor.mobicontrol.tnc.TcStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UiPromptsTest {
    private static final String DEVICE_READY = "net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY";

    /**
     * Actions received on the service command destination, in arrival order.
     */
    private final List<String> serviceCommands = new ArrayList<String>();
    private Application app;
    private Injector injector;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // An active admin lets code that checks for admin rights proceed.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminAdapter.class));
        injector = BaseApplication.getInjector();
        injector.getInstance(MessageBus.class).registerListener(Messages.Destinations.SERVICE_COMMAND,
                new MessageListener() {
                    @Override
                    public void receive(Message message) {
                        serviceCommands.add(message.getAction());
                    }
                });
    }

    /** The server's pending T&C reaches TcProcessor on device ready, which opens the T&C screen. */
    private TcActivity openTermsOnDeviceReady(TcStorage storage) throws Exception {
        // The pending state must be set before device ready for the terms screen to open.
        storage.setState(TcState.PENDING_FOR_ACCEPTANCE);
        // the user is on the main screen
        Robolectric.buildActivity(Main.class).setup();
        // The started activity is read right after sending, so the screen opens without any looper
        // idling.
        injector.getInstance(MessageBus.class).sendMessage(Message.forDestination(DEVICE_READY));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Other activities may start before the terms screen, so intents are drained until
        // TcActivity's appears or none remain.
        while (intent != null && !TcActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(intent);
        // Terms opened on device ready are marked pending for first enrollment.
        assertEquals(AgentTcState.FIRST_ENROLLMENT_TC_PENDING, storage.getAgentTcState());
        return Robolectric.buildActivity(TcActivity.class, intent).setup().get();
    }

    @Test
    public void acceptingTermsStoresAcceptedAndSendsDeviceInfo() throws Exception {
        TcStorage storage = injector.getInstance(TcStorage.class);
        TcActivity screen = openTermsOnDeviceReady(storage);

        // The checkbox is ticked before accept is clicked.
        screen.findViewById(R.id.tnc_checkbox).performClick();
        screen.findViewById(R.id.tnc_accept_button).performClick();

        assertEquals(TcState.ACCEPTED, storage.getState());
        assertEquals(AgentTcState.FIRST_ENROLLMENT_TC_ACCEPTED, storage.getAgentTcState());
        // Accepting sends device info through a service command.
        assertTrue(serviceCommands.contains("SEND_DEVICEINFO"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rejectingTermsOnFirstEnrollmentUnenrolls() throws Exception {
        TcStorage storage = injector.getInstance(TcStorage.class);
        TcActivity screen = openTermsOnDeviceReady(storage);

        // Rejecting on first enrollment sends device info together with the unenrol command.
        screen.findViewById(R.id.tnc_reject_button).performClick();

        assertEquals(TcState.REJECTED, storage.getState());
        assertEquals(AgentTcState.FIRST_ENROLLMENT_TC_REJECTED, storage.getAgentTcState());
        // The recorded commands are the failure message.
        assertTrue(serviceCommands.toString(), serviceCommands.contains("SEND_DEVICE_INFO_AND_UNENROLL"));
    }

    @Test
    public void termsLoadErrorIsShownAgainAfterPauseAndResume() {
        injector.getInstance(TcStorage.class).setState(TcState.PENDING_FOR_ACCEPTANCE);
        // The TCLink setting gives the terms page URL the screen loads.
        injector.getInstance(SettingsStorage.class).setValue(StorageKey.forSectionAndKey("Device", "TCLink"),
                StorageValue.fromString("http://127.0.0.1:9/terms"));
        // Built without an intent, so the screen takes its link from settings.
        ActivityController<TcActivity> terms = Robolectric.buildActivity(TcActivity.class).setup();
        // the page never finishes loading: the 30 s timeout shows the error dialog
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // After pause and resume the latest dialog must still be showing with the fetch error
        // text, whether it was kept or shown again.
        terms.pause().resume();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(terms.get().getString(R.string.tc_content_fetch_error), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void installPromptInstallsTheNamedApk() throws Exception {
        // Collects the result of each finished install session; a single true means exactly one
        // session finished successfully.
        final List<Boolean> finished = InstallSessions.recordFinished(app);
        Intent intent = new Intent(app, GenericInstallDialogActivity.class)
                .putExtra(GenericInstallDialogActivity.EXTRA_PACKAGE_NAME, InstallSessions.sampleApk(app).getAbsolutePath());
        GenericInstallDialogActivity prompt = Robolectric.buildActivity(GenericInstallDialogActivity.class, intent)
                .setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(prompt.getString(R.string.str_install_generic_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(true), finished);
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void passwordPromptForAnUnmetPolicyOpensTheNewPasswordScreen() {
        // the device password does not meet the policy: the check raises the pending action with the prompt
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActivePasswordSufficient(false);
        // The admin must be active before the compliance check raises its pending action.
        injector.getInstance(AdminContext.class).activateAdmin();
        injector.getInstance(PasswordPolicyNotificationManager.class).checkPolicyCompliance();
        // Idling runs the work the check posts.
        shadowOf(Looper.getMainLooper()).idle();
        List<PendingAction> actions = injector.getInstance(PendingActionManager.class)
                .getPendingActionsByType(PendingActionType.PASSWORD_POLICY);
        assertEquals(1, actions.size());
        // The prompt's start intent rides in the pending action's message under "intent".
        Intent intent = actions.get(0).getMessage().getExtraData().getParcelable("intent");
        PasswordPolicyDialogActivity prompt = Robolectric.buildActivity(PasswordPolicyDialogActivity.class, intent)
                .setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(prompt.getString(R.string.str_passwordpolicydialog_title), shadowOf(dialog).getTitle().toString());
        String heading = prompt.getString(R.string.str_passwordpolicydialog_content);
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message.startsWith(heading));
        // The heading appears once, at the start of the message, and no second copy follows it.
        assertEquals(-1, message.indexOf(heading, heading.length()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // OK opens the system screen for setting a new password.
        Intent next = shadowOf(prompt).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, next.getAction());
    }

    @Test
    public void encryptionPromptTurnsOnEncryptionAndOpensTheSystemScreen() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceAdminAdapter.class);
        Intent intent = new Intent(app, StorageEncryptionDialogActivity.class)
                .putExtra("isEncrypt", true).putExtra("isInternalStorage", true);
        StorageEncryptionDialogActivity prompt = Robolectric.buildActivity(StorageEncryptionDialogActivity.class, intent)
                .setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(prompt.getString(R.string.title_encrypt), shadowOf(dialog).getTitle().toString());
        // Encryption is off beforehand, so the later true comes from the prompt.
        assertFalse(dpm.getStorageEncryption(admin));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // OK turns storage encryption on for the admin component and starts the system encryption
        // screen.
        assertTrue(dpm.getStorageEncryption(admin));
        assertEquals(DevicePolicyManager.ACTION_START_ENCRYPTION, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(prompt.isFinishing());
    }
}
