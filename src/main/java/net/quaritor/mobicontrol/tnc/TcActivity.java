/*
 * Shows the terms-and-conditions page in a WebView with accept and reject controls, records the
 * user's decision in TcStorage and sends follow-up commands over MessageBus. onCreate injects
 * dependencies, creates the timeout handler and error dialog, then initializeUI loads the stored
 * link and arms a 30-second timeout. A finished page cancels the timeout and reveals the content.
 * A timeout, a load error or a missing network connection raises a non-cancelable dialog whose OK
 * button unenrolls. Accepting moves the agent state from pending to accepted and opens Main.
 * Rejecting during first enrollment unenrolls, while rejecting after enrollment only reports
 * device info and closes. onResume and onPause mirror visibility into storage, and an error dialog
 * that was showing at pause is shown again on resume.
 */
package net.quaritor.mobicontrol.tnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Calendar;

import javax.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.hardware.DefaultNetworkInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.ui.Main;

public class TcActivity extends Activity {

    /**
     * Handles only MSG_TIMEOUT; returning false for any other message lets the Handler fall back
     * to its default handling.
     */
    private class ErrorHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            boolean handled = true;
            switch (message.what) {
                case MSG_TIMEOUT:
                    // Halts the pending load before telling the user that the content could not be
                    // fetched.
                    webView.stopLoading();
                    showErrorDialog();
                    break;
                default:
                    handled = false;
                    break;
            }

            return handled;
        }
    }

    private class TCClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading every navigated URL in this same WebView and returning true keeps links
            // inside the activity instead of handing them to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            logger.error("[TcActivity$TCClient][onReceivedSslError] Got SSL error: " + error);
            // Cancelling refuses the page instead of proceeding past the certificate error.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Removing the queued timeout is what stops the error dialog from appearing after a
            // successful load; the page then replaces the progress bar.
            timeoutHandler.removeMessages(MSG_TIMEOUT);
            webView.setVisibility(View.VISIBLE);
            progressIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Repeated calls are harmless, because showErrorDialog shows the dialog only if it is
            // not already showing.
            showErrorDialog();
        }
    }

    /**
     * 30 × 1000 = 30000 ms allowed for the page to finish loading.
     */
    private static final int TC_CONTENT_LOAD_TIMEOUT = 30 * 1000;
    private static final int MSG_TIMEOUT = 1;
    private WebView webView;
    private Button acceptButton;

    private ProgressBar progressIndicator;
    private Handler timeoutHandler;

    @Inject
    private TcStorage storage;

    @Inject
    private DefaultNetworkInfo defaultNetworkInfo;

    @Inject
    private TcNotificationManager tcNotificationManager;

    @Inject
    private MessageBus messageBus;

    @Inject
    private Logger logger;

    /**
     * Created in onCreate, set to null in onPause, and recreated lazily by showErrorDialog.
     */
    private Dialog criticalErrorDialog;
    /**
     * Remembers across onPause/onResume that the error dialog was up, because onPause dismisses
     * it.
     */
    private boolean errorDialogShownOnPause;
    private ProgressDialog cancelEnrollmentProgress;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tnc_activity);
        // The @Inject fields stay null until this call, so it must run before initializeUI, which
        // uses storage, logger and defaultNetworkInfo.
        BaseApplication.getInjector().injectMembers(this);
        progressIndicator = (ProgressBar) findViewById(R.id.tc_progress);
        // The Handler is created on the thread running onCreate, so the timeout callback runs
        // there too and can touch the WebView.
        timeoutHandler = new Handler(new ErrorHandlerCallback());
        criticalErrorDialog = createCriticalErrorDialog();
        initializeUI();
    }

    private void showErrorDialog() {
        // The dialog may have been dropped in onPause, so it is rebuilt here before use.
        if (criticalErrorDialog == null) {
            criticalErrorDialog = createCriticalErrorDialog();
        }
        if (!criticalErrorDialog.isShowing()) {
            criticalErrorDialog.show();
        }
    }

    /**
     * Initialize the Terms and Conditions UI.
     */
    private void initializeUI() {
        // Any exception during setup is only logged, which can leave the screen partly
        // initialized.
        try {
            CheckBox acceptedCheckBox = (CheckBox) findViewById(R.id.tnc_checkbox);
            acceptButton = (Button) findViewById(R.id.tnc_accept_button);
            Button rejectButton = (Button) findViewById(R.id.tnc_reject_button);

            webView = (WebView) findViewById(R.id.tnc_content_textview);

            webView.setWebViewClient(new TCClient());
            webView.getSettings().setJavaScriptEnabled(false);
            webView.getSettings().setDomStorageEnabled(false);
            webView.getSettings().setSupportZoom(false);
            // Stays hidden until onPageFinished makes it visible.
            webView.setVisibility(View.GONE);

            // Once the terms are accepted, the screen is view-only, with the checkbox and both
            // buttons hidden.
            if (storage.getState().equals(TcState.ACCEPTED)) {
                acceptedCheckBox.setVisibility(View.GONE);
                acceptButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
            }

            /*
             * For receiving an event when the checkbox value changes.
             */
            acceptedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    acceptButton.setEnabled(isChecked);
                    logger.debug("[TcActivity][onCheckedChanged] check box is: " + Boolean.toString(isChecked));
                }
            });
            // Accept starts disabled and is enabled only while the checkbox is checked.
            acceptButton.setEnabled(false);
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    logger.debug("[TcActivity][onClick] accept clicked");
                    acceptClicked();
                }
            });

            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    logger.debug("[TcActivity][onClick] reject clicked");
                    rejectClicked();
                }
            });

            String link = storage.getLink();
            logger.debug("[TcActivity] tc link [%s]", link);

            // With an empty link, nothing is loaded and no timeout is armed.
            if (!TextUtils.isEmpty(link)) {
                if (defaultNetworkInfo.isNetworkAvailable()) {
                    webView.loadUrl(link);
                    // The timeout is cancelled by onPageFinished or onDestroy; otherwise
                    // ErrorHandlerCallback fires after 30 seconds.
                    timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TC_CONTENT_LOAD_TIMEOUT);
                } else {
                    logger.debug("[TcActivity] No connection for showing T&C!!");
                    Toast toast = Toast.makeText(this, R.string.tc_no_connection, Toast.LENGTH_LONG);
                    toast.show();
                    // Without a network, a user who already accepted just leaves the screen, while
                    // anyone else gets the error dialog whose OK button unenrolls.
                    if (storage.getState().equals(TcState.ACCEPTED)) {
                        finish();
                    } else {
                        showErrorDialog();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("[TcActivity] Exception problem: ", e);
        }
    }

    private Dialog createCriticalErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.tc_content_fetch_error);
        // With no cancel option, the only way out is OK, which starts unenrollment and finishes
        // the activity.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.messagebox_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unEnroll();
                        finish();
                    }
                }
        );
        return builder.create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Storage tracks whether this screen is in the foreground; onPause sets it back to false.
        storage.setTCVisible(true);
        if (errorDialogShownOnPause) {
            errorDialogShownOnPause = false;
            showErrorDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        storage.setTCVisible(false);
        // The flag must be read before removeCriticalErrorDialog clears the field; the dialog is
        // dismissed while paused and rebuilt on resume.
        errorDialogShownOnPause = criticalErrorDialog != null && criticalErrorDialog.isShowing();
        removeCriticalErrorDialog();
    }

    private void removeCriticalErrorDialog() {
        if (criticalErrorDialog != null) {
            if (criticalErrorDialog.isShowing()) {
                criticalErrorDialog.dismiss();
            }
            criticalErrorDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending timeout so the callback cannot run against a destroyed activity's
        // WebView.
        timeoutHandler.removeMessages(MSG_TIMEOUT);
        closeAllDialogs();
    }

    private void closeAllDialogs() {
        removeCriticalErrorDialog();
        // Also dismisses the unenrollment progress dialog if it is still up when the activity is
        // destroyed.
        if (cancelEnrollmentProgress != null && cancelEnrollmentProgress.isShowing()) {
            cancelEnrollmentProgress.dismiss();
            cancelEnrollmentProgress = null;
        }
    }

    /**
     * Event handling for accept button click
     * - Set the state permanently accepted
     * - Start main UI
     */
    private void acceptClicked() {
        // The decision and its time are saved and device info is sent before the agent state is
        // updated.
        storage.setState(TcState.ACCEPTED);
        storage.setDecisionTime(Calendar.getInstance().getTime());
        messageBus.sendMessageSilently(ServiceCommand.SEND_DEVICEINFO.asMessage());

        // A pending state maps to its accepted counterpart; any other prior state, including
        // BEFORE_TC_STATUS_KNOWN, is logged and treated as FIRST_ENROLLMENT_TC_ACCEPTED.
        if (storage.getAgentTcState().equals(AgentTcState.FIRST_ENROLLMENT_TC_PENDING)) {
            storage.setAgentTcState(AgentTcState.FIRST_ENROLLMENT_TC_ACCEPTED);
        } else if (storage.getAgentTcState().equals(AgentTcState.POST_ENROLLMENT_TC_PENDING)) {
            storage.setAgentTcState(AgentTcState.POST_ENROLLMENT_TC_ACCEPTED);
        } else {
            logger.debug("[TcActivity][acceptClicked] previous state was:" + storage.getAgentTcState().toString());
            storage.setAgentTcState(AgentTcState.FIRST_ENROLLMENT_TC_ACCEPTED);
        }
        tcNotificationManager.removeTcNotification();
        finish();
        startActivity(new Intent(this, Main.class));
    }

    /**
     * Event handling for reject button click
     * - Set the state permanently rejected
     */
    private void rejectClicked() {
        storage.setState(TcState.REJECTED);
        storage.setDecisionTime(Calendar.getInstance().getTime());
        // If the state is neither pending value, only the decision and its time are saved, and the
        // activity stays open.
        AgentTcState agentTcState = storage.getAgentTcState();
        if (agentTcState.equals(AgentTcState.FIRST_ENROLLMENT_TC_PENDING)) {
            storage.setAgentTcState(AgentTcState.FIRST_ENROLLMENT_TC_REJECTED);
            // For a first-enrollment rejection, the activity stays open behind unEnroll's progress
            // dialog.
            unEnroll();
        } else if (agentTcState.equals(AgentTcState.POST_ENROLLMENT_TC_PENDING)) {
            // A post-enrollment rejection reports device info and closes without unenrolling.
            messageBus.sendMessageSilently(ServiceCommand.SEND_DEVICEINFO.asMessage());
            storage.setAgentTcState(AgentTcState.POST_ENROLLMENT_TC_REJECTED);
            finish();
        }
    }

    /**
     * Shows a progress dialog and asks the service to send device info,
     * unenroll and request settings.
     */
    private void unEnroll() {
        // A new progress dialog is built on every call and replaces any previous reference held in
        // the field.
        cancelEnrollmentProgress = new ProgressDialog(this);
        cancelEnrollmentProgress.setMessage(getString(R.string.tc_reject_dialog));
        cancelEnrollmentProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Because the dialog is made non-cancelable below, back presses and outside
                // touches do not trigger this listener; it runs only if cancel() is called on the
                // dialog.
                messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
            }
        });

        cancelEnrollmentProgress.setCancelable(false);
        cancelEnrollmentProgress.setCanceledOnTouchOutside(false);
        cancelEnrollmentProgress.setIndeterminate(true);
        cancelEnrollmentProgress.show();

        // Sends the unenroll request first, then asks for settings.
        messageBus.sendMessageSilently(ServiceCommand.SEND_DEVICE_INFO_AND_UNENROLL.asMessage());
        messageBus.sendMessageSilently(ServiceCommand.SETTINGS_REQUIRED.asMessage());
    }

    @Override
    public void onBackPressed() {
        // Before acceptance, Back first walks the page history, and at the first page it counts as
        // a rejection.
        if (storage.getState().equals(TcState.ACCEPTED)) {
            super.onBackPressed();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                rejectClicked();
            }
        }
    }
}
