/*
 * Wraps the kiosk WebView: showKiosk renders the current profile's menu HTML from storage, while
 * showKiosk(uri) first offers the URI to the scheme launchers and loads it in the view only when
 * none handles it. The inWebView flag records whether a page rather than the menu is shown; goBack
 * uses it to choose between web history and the menu, and saveState/restoreState carry it across
 * activity recreation. The injected fields stay null until Guice member injection runs.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;

import java.io.File;

import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.lockdown.LockdownProfile;
import net.quaritor.mobicontrol.lockdown.LockdownStorage;
import net.quaritor.mobicontrol.lockdown.exceptions.KioskException;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * The kiosk screen's web view: shows the current profile's menu page, or a web page the user
 * opened from it.
 */
public class KioskWebView {
    private static final String STATE_IN_WEB = "kioskInWeb";

    @Inject
    private LockdownStorage lockdownStorage;
    @Inject
    private AdminModeDirector adminModeDirector;
    @Inject
    private Logger logger;

    private final Activity activity;
    private final WebView webView;
    private final KioskLaunchers navigationListener;
    private boolean inWebView;

    public KioskWebView(final Activity activity, final WebView webView, final KioskLaunchers navigationListener,
                        final WebViewClient webViewClient) {
        this.activity = activity;
        this.webView = webView;
        this.navigationListener = navigationListener;
        // JavaScript is enabled for every page loaded here, both the menu and external pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
    }

    public KioskLaunchers getNavigationListener() {
        return navigationListener;
    }

    public void showKiosk() {
        inWebView = false;
        final LockdownProfile profile = lockdownStorage.getCurrentProfile();
        final String html = lockdownStorage.getKioskMenuHtml(profile);
        // Using the profile folder as base URL lets relative image and script links in the menu
        // resolve to files there; with no profile the base is null.
        final String baseUrl = profile == null ? null : new File(profile.getKioskFolder()).toURI().toString();
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    public void showKiosk(final String uri) {
        boolean handled;
        try {
            handled = navigationListener.onNavigation(uri);
        } catch (KioskException e) {
            logger.error("[KioskWebView][showKiosk] Cannot launch " + uri, e);
            // A launch failure counts as handled, so the failing URI is not then loaded as a web
            // page.
            handled = true;
        }
        if (!handled) {
            showInWebView();
            webView.loadUrl(uri);
        }
    }

    public void showInWebView() {
        inWebView = true;
    }

    public void refreshKiosk() {
        lockdownStorage.loadLockdownProfiles();
        showKiosk();
    }

    public void goBack() {
        // When no web page is shown or its history is used up, Back returns to the menu instead of
        // leaving.
        if (inWebView && webView.canGoBack()) {
            webView.goBack();
        } else {
            showKiosk();
        }
    }

    public void attemptAdminMode() {
        adminModeDirector.attemptAdminMode(activity);
    }

    public void saveState(final Bundle outState) {
        outState.putBoolean(STATE_IN_WEB, inWebView);
        webView.saveState(outState);
    }

    public void restoreState(final Bundle savedState) {
        inWebView = savedState.getBoolean(STATE_IN_WEB);
        webView.restoreState(savedState);
    }
}
