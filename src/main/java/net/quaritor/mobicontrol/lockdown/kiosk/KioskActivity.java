/*
 * Hosts the full-screen kiosk. A web view wrapped by KioskWebView shows the kiosk page, and the
 * inner web view client routes navigation, load errors, HTTP auth prompts and blank pages back
 * into this activity. Fields are injected first in onCreate, and the content view, KioskWebView
 * and its own injection follow in that order. Between onResume and onPause it also listens for
 * orientation broadcasts and pending-action messages, while bus messages can finish it, load a
 * given URI or refresh the kiosk. Pending actions drive a notification strip that opens the
 * pending-action screen when tapped.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;

import net.quaritor.comm.Constants;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.lockdown.exceptions.KioskException;
import net.quaritor.mobicontrol.lockdown.template.TemplateSettingsStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * Activity form of LockDown.
 */
@SubscribeTo(destinations = {
        "net.quaritor.mobicontrol.lockdown",
        "net.quaritor.mobicontrol.lockdown.autolaunch",
        "net.quaritor.mobicontrol.lockdown.menu.refresh",
        "net.quaritor.mobicontrol.agentWipe"})
public class KioskActivity extends Activity implements MessageListener {

    private static final int DLG_AUTH = 2;
    public static final int DLG_PROGRESS = 1;

    @Inject
    private SettingsStorage storage;
    @Inject
    private TemplateSettingsStorage templateSettingsStorage;
    @Inject
    private LocalBroadcastManager localBroadcastManager;
    @Inject
    private KioskLaunchers navigationListener;
    @Inject
    private Logger logger;
    @Inject
    private MessageBus messageBus;
    @Inject
    private PendingActionManager pendingActionManager;

    private KioskWebView kioskWebView;
    private View notificationView;
    // Handler from the latest HTTP auth request. It must be set before DLG_AUTH is shown, because
    // onCreateDialog builds the auth dialog around it, and each new request replaces it.
    private HttpAuthHandler authHandler;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection has to run before anything below uses the launchers, storage or bus, since
        // navigationListener is handed to KioskWebView a few steps later.
        BaseApplication.getInjector().injectMembers(this);

        setContentView(R.layout.kiosk_userweb);

        android.webkit.WebView.enablePlatformNotifications();

        WebView webview = (WebView) findViewById(R.id.webview);

        notificationView = findViewById(R.id.notification_area);
        notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onNotificationClick();
            }
        });

        // The inner client is non-static, so its callbacks reach this activity's logger,
        // authHandler and kioskWebView fields.
        kioskWebView = new KioskWebView(this, webview, navigationListener, new KioskWebViewClient());

        BaseApplication.getInjector().injectMembers(kioskWebView);

        // After recreation, the web view's saved state is restored before showKiosk runs.
        if (savedInstanceState != null) {
            kioskWebView.restoreState(savedInstanceState);
        }
        kioskWebView.showKiosk();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Orientation is reapplied on every resume so a value stored while paused takes effect.
        // Changes made while resumed arrive through the broadcast registered below.
        setupOrientation();
        updateNotificationPanelUi();

        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("change.lockdown.orientation"));
        messageBus.registerListener("net.quaritor.mobicontrol.messagebus.PENDING_ACTION", this);

        // The autolaunch destination is also one this activity subscribes to, but receive acts
        // only on its apply_configuration action, not on this resume message.
        messageBus.sendMessageSilently(Message.forDestinationAndAction(
                "net.quaritor.mobicontrol.lockdown.autolaunch", "resume"));
    }

    private void updateNotificationPanelUi() {
        // With system notifications suppressed, the in-kiosk strip stands in for them and is
        // visible only while at least one pending action exists. Otherwise the manager shows its
        // own UI if required, and the strip is left untouched.
        if (pendingActionManager.isSystemNotificationSuppressed()) {
            notificationView.setVisibility(pendingActionManager.getPendingActions().isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            pendingActionManager.showActivityIfUiRequired();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // These registrations are paired with onResume, so the receiver and listener are active
        // only while in the foreground and are not registered twice across resumes.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        messageBus.unregisterListener("net.quaritor.mobicontrol.messagebus.PENDING_ACTION", this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // dismissDialog throws IllegalArgumentException when no dialog with this id was ever
            // shown through showDialog, so that case is ignored here.
            dismissDialog(DLG_AUTH);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate so the web view's history survives recreation.
        kioskWebView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back, Search and Camera all report consumed. Only keys in the default branch reach the
        // platform, so Back moves through web history rather than closing the activity.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                kioskWebView.goBack();
                break;
            // Search and camera keys are swallowed so they cannot leave the kiosk
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_CAMERA:
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.kiosk_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Any item without a submenu counts as handled, even when its id matches neither admin nor
        // refresh. Submenu parents return false so the platform opens them.
        boolean handled = false;

        if (!item.hasSubMenu()) {
            handled = true;
            if (item.getItemId() == R.id.admin) {
                kioskWebView.attemptAdminMode();
            } else if (item.getItemId() == R.id.refresh) {
                kioskWebView.refreshKiosk();
            }
        }

        return handled;
    }

    private void setupOrientation() {
        // Values are matched ignoring case, and "unknown" is the string passed to getString. Both
        // unknown and unspecified clear any forced orientation. A value outside the four listed,
        // for example "sensor", leaves the requested orientation as it was.
        String orientation = storage.getValue(Constants.FULL_LOCKDOWN_ORIENTATION).getString("unknown");
        if (orientation.equalsIgnoreCase("unknown")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        } else if (orientation.equalsIgnoreCase("unspecified")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        } else if (orientation.equalsIgnoreCase("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else if (orientation.equalsIgnoreCase("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // When the running instance receives a new intent, the kiosk page is shown again; the
        // intent's contents are not read.
        kioskWebView.showKiosk();
    }

    @Override
    protected Dialog onCreateDialog(final int id, final Bundle from) {
        Dialog dialog;

        if (id == DLG_PROGRESS) {
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setIndeterminate(true);
        } else if (id == DLG_AUTH) {
            // The auth dialog reads host and realm from the Bundle given to showDialog. With no
            // stored handler, control falls to the one-argument onCreateDialog.
            if (authHandler != null) {
                dialog = new HttpAuthDialog(this, authHandler, from.getString("host"), from.getString("realm"));
            } else {
                dialog = onCreateDialog(id);
            }
        } else {
            dialog = onCreateDialog(id);
        }

        return dialog;
    }

    // Destinations come from @SubscribeTo plus PENDING_ACTION while resumed. UI work in the last
    // three branches is posted through runOnUiThread.
    @Override
    public void receive(final Message m) throws MessageListenerException {
        // Because && binds tighter than ||, agentWipe finishes the activity on any action, while
        // the lockdown destination does so only on the finish action.
        if (m.isSameDestination("net.quaritor.mobicontrol.agentWipe") ||
                m.isSameDestination("net.quaritor.mobicontrol.lockdown") && m.isSameAction("finish")) {
            this.finish();
        } else if (m.isSameDestination("net.quaritor.mobicontrol.lockdown.autolaunch") && m.isSameAction("apply_configuration")) {
            // The URI is read on the calling thread, and only the load itself is posted to the UI
            // thread.
            final String uri = m.getExtraData().getString("uri");
            logger.debug("[KioskActivity][receive] Applying for uri: %s", uri);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    kioskWebView.showKiosk(uri);
                }
            });
        } else if (m.isSameDestination("net.quaritor.mobicontrol.messagebus.PENDING_ACTION")) {
            runOnUiThread(updateNotificationPanel(m.getAction()));
        } else if (m.isSameDestination("net.quaritor.mobicontrol.lockdown.menu.refresh")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    kioskWebView.refreshKiosk();
                }
            });
        }
    }

    private Runnable updateNotificationPanel(final String action) {
        return new Runnable() {
            @Override
            public void run() {
                // Re-reads the manager's current state, so several queued runs settle on the same
                // result.
                updateNotificationPanelUi();
            }
        };
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The filter registered in onResume has only this action; the check guards against any
            // other intent reaching the receiver.
            if (intent.getAction().equals("change.lockdown.orientation")) {
                setupOrientation();
            }
        }
    };

    public void onNotificationClick() {
        pendingActionManager.showPendingActionActivity();
    }

    @VisibleForTesting
    class KioskWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            logger.debug("[KioskActivity$KioskWebViewClient][onReceivedError] Get error from URL %s - %s", failingUrl, description);
            // Any load error falls back to the kiosk page instead of leaving the error in view.
            kioskWebView.showKiosk();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            boolean overrideUri = false;
            try {
                // The launchers decide whether a URL is handled outside the web view, and true
                // stops the WebView from loading it. A KioskException also yields true, so a URL
                // whose launch failed is not loaded either.
                overrideUri = kioskWebView.getNavigationListener().onNavigation(url);
            } catch (KioskException e) {
                Log.e("soti", "KioskLaunchers:", e);
                overrideUri = true;
            }

            if (!overrideUri) {
                // Only URLs left for the web view to load switch the display back to it.
                kioskWebView.showInWebView();
            }

            return overrideUri;
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // Cancelling aborts the load for every certificate error, and no prompt is offered.
            handler.cancel();
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
            logger.debug("[KioskActivity$KioskWebViewClient][onReceivedHttpAuthRequest] Got HTTP Auth request");
            // This is stored before showDialog, because showDialog calls onCreateDialog, which
            // needs the handler.
            authHandler = handler;
            Bundle b = new Bundle();
            b.putString("host", host);
            b.putString("realm", realm);
            // a dialog kept from an earlier request would answer that request's handler
            removeDialog(DLG_AUTH);
            showDialog(DLG_AUTH, b);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // A blank page would leave the kiosk empty, so it is replaced with the kiosk page.
            // Every other finished URL is ignored.
            if ("about:blank".equals(url)) {
                logger.debug("[KioskWebView$KioskWebViewClient][onPageFinished] Navigated to blank page, reloading kiosk");
                kioskWebView.showKiosk();
            }
        }
    }
}
