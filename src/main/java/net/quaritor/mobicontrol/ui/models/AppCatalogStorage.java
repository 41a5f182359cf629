/*
 * Reads app catalog settings, builds the JSON and configuration URLs from the stored catalog URL,
 * fetches entries through AppCatJsonProcessor and marks which are new, and downloads files over
 * HTTP. New status is tracked per app by storing the last viewed version under a key derived from
 * the app id. removeNewStatus writes that version, and getAppCatalogEntries compares against it on
 * every fetch. A count of new items is kept under its own key. The logger lives in a static field
 * set by the constructor, which the static getNewHttpClient also uses.
 */
package net.quaritor.mobicontrol.ui.models;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.ui.AppCatalogEntry;
import net.quaritor.mobicontrol.ui.UiSSLSocketFactory;
import net.quaritor.ssl.SslContextFactory;

import org.apache.commons.net.io.Util;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Storage for app catalog. This provides a way to access the settings and
 * download the app catalog.
 */
public class AppCatalogStorage {
    public static final String SECTION_APP_CATALOG = "AppCatalogue";
    /** Holds the initial URL. */
    public static final StorageKey FULL_APP_CATALOG_URL = new StorageKey(SECTION_APP_CATALOG,
            "CatalogURL");
    /** Holds appended URL for all apps by device. */
    public static final StorageKey JSON_APP_CATALOG_URL = new StorageKey(SECTION_APP_CATALOG,
            "JSON_CatalogURL");
    /**
     * Holds the new-entry count written by updateNewItemCount and read back with 0 as the default.
     */
    public static final StorageKey NEW_ITEMS_COUNT_KEY = StorageKey.forSectionAndKey(
            SECTION_APP_CATALOG, "app_cat_new_item_count");
    public static final int HTTP_OK = 200;
    public static final String HTTP_SCHEME = "http";
    public static final String HTTPS_SCHEME = "https";
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    public static final String INSTALL_STATE_INSTALLED = "Installed";
    public static final String EMPTY_STRING = "";
    /**
     * A regular expression rather than a literal: the backslash escapes the dot, so replaceAll
     * matches only '.' characters.
     */
    public static final String PERIOD = "\\.";
    private final SettingsStorage settingsStorage;
    private final MessageBus messageBus;
    private AppCatJsonProcessor appCatJsonProcessor;
    /**
     * Static so the static getNewHttpClient can log; each new instance overwrites it.
     */
    private static Logger logger;

    @Inject
    public AppCatalogStorage(SettingsStorage settingsStorage, Logger logger, MessageBus messageBus,
                             AppCatJsonProcessor appCatJsonProcessor) {
        super();
        this.settingsStorage = settingsStorage;
        AppCatalogStorage.logger = logger;
        this.messageBus = messageBus;
        this.appCatJsonProcessor = appCatJsonProcessor;
    }

    /**
     * Returns the JSON catalog URL. On first use it is derived from the original
     * catalog URL and stored.
     *
     * @return catalog URL
     */
    public String getJsonAppCatUrl() {
        // The null default means the key has never been set.
        String jsonUrl = settingsStorage.getValue(JSON_APP_CATALOG_URL).getString(null);
        if (jsonUrl == null) {
            // Without an original catalog URL nothing is derived, and null is returned.
            if (getOriginalAppCatalogUrl() != null) {
                jsonUrl = makeJsonUrl("/json/");
                settingsStorage.setValue(JSON_APP_CATALOG_URL, StorageValue.fromString(jsonUrl));
                // Read back from storage, so the returned value is the one that was stored.
                jsonUrl = settingsStorage.getValue(JSON_APP_CATALOG_URL).getString(null);
            }
        }
        return jsonUrl;

    }

    private String getOriginalAppCatalogUrl() {
        return settingsStorage.getValue(FULL_APP_CATALOG_URL).getString(null);
    }

    /**
     * Builds a URL from the original catalog URL by replacing the last '/' with
     * the given segment, keeping the device part that follows it.
     */
    private String makeJsonUrl(String appAppend) {
        String ori = getOriginalAppCatalogUrl();
        final char forwardSlash = "/".charAt(0);
        int lastIndex = ori.lastIndexOf(forwardSlash);
        String deviceModel = ori.substring(lastIndex + 1);
        String urlWithWebTail = ori.substring(0, lastIndex);
        return urlWithWebTail + appAppend + deviceModel;
    }

    /**
     * Creates a customized client for this app catalog
     *
     * @return the new client.
     */
    public static HttpClient getNewHttpClient(String hostName) {
        try {
            // The SSL context is obtained for the given host name from the injector's
            // SslContextFactory.
            SSLContext sslContext = BaseApplication.getInjector().getInstance(SslContextFactory.class).getContext(hostName, true);
            UiSSLSocketFactory uiSSLSocketFactory = new UiSSLSocketFactory(sslContext);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            // http uses plain sockets on port 80, and https uses the socket factory built from
            // that context on port 443.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme(HTTP_SCHEME, PlainSocketFactory.getSocketFactory(),
                    HTTP_PORT));
            registry.register(new Scheme(HTTPS_SCHEME, uiSSLSocketFactory, HTTPS_PORT));

            // A thread-safe connection manager; callers shut it down when they are done, as
            // downloadViaHttp does.
            ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(
                    params, registry);

            return new DefaultHttpClient(clientConnectionManager, params);

        } catch (UnrecoverableKeyException e) {
            logError(e);
        } catch (NoSuchAlgorithmException e) {
            logError(e);
        } catch (KeyStoreException e) {
            logError(e);
        } catch (KeyManagementException e) {
            logError(e);
        }
        // Reached only after a key or SSL setup error has been logged. The result is a default
        // client without the custom scheme registry.
        return new DefaultHttpClient();
    }

    private static void logError(Exception e) {
        logger.error("AppCatStorage:", e);
    }

    /**
     * Mutate app entries and send a message to update the unread message
     * icon.
     */
    public void removeNewStatus(AppCatalogEntry appCatalogEntry) {
        StorageKey appKey = getDbKey(appCatalogEntry.getAppId());
        StorageValue appVersion = StorageValue.fromString(appCatalogEntry.getVersion());
        // Clears the flag in memory and persists the current version, so isNew treats this version
        // as viewed on the next fetch.
        appCatalogEntry.setNew(false);
        settingsStorage.setValue(appKey, appVersion);

        // Sent silently so listeners can refresh the unread count.
        messageBus.sendMessageSilently(Message
                .forDestination("net.quaritor.mobicontrol.UNREAD_NUMBER_CHANGED"));
    }

    /**
     * Removes all '.' from the app id and makes a key for it in the
     * {@value #SECTION_APP_CATALOG} section.
     */
    public StorageKey getDbKey(String appId) {
        // Example: "com.example.app" becomes "comexampleapp". Ids that differ only in dots, such
        // as "a.bc" and "ab.c", map to the same key.
        String reducedForm = appId.replaceAll(PERIOD, EMPTY_STRING);
        return StorageKey.forSectionAndKey(SECTION_APP_CATALOG, reducedForm);
    }

    public int getNewItemCount() {
        return settingsStorage.getValue(NEW_ITEMS_COUNT_KEY).getInteger(0);
    }

    public void updateNewItemCount(int count) {
        settingsStorage.setValue(NEW_ITEMS_COUNT_KEY, StorageValue.fromInt(count));
    }

    public List<AppCatalogEntry> getAppCatalogEntries() {
        // The JSON URL may be null when no catalog URL is stored. Each entry's new flag is set
        // before the list is returned.
        List<AppCatalogEntry> catalogDeviceAppSpecificList = appCatJsonProcessor
                .getAppCatalogEntries(getJsonAppCatUrl());
        for (AppCatalogEntry appCatalogEntry : catalogDeviceAppSpecificList) {
            appCatalogEntry.setNew(isNew(appCatalogEntry));
        }
        return catalogDeviceAppSpecificList;
    }

    /**
     * An entry is new unless its current version was already viewed or it is
     * already installed.
     */
    private boolean isNew(AppCatalogEntry appCatalogEntry) {
        // Example: stored version "2.0", entry version "2.1" and a state other than "Installed"
        // give new. Once removeNewStatus stores "2.1", the entry is no longer new.
        return !currentVersionWasViewed(appCatalogEntry.getAppId(),
                appCatalogEntry.getVersion())
                && !isAppInstalled(appCatalogEntry.getInstallState());
    }

    private boolean isAppInstalled(String installState) {

        // The constant comes first, so a null state yields false.
        return INSTALL_STATE_INSTALLED.equals(installState);
    }

    private boolean currentVersionWasViewed(String appId, String version) {
        String appVersionStored;
        StorageKey key = getDbKey(appId);
        appVersionStored = settingsStorage.getValue(key).getString(null);
        // No stored version means the app was never viewed. When a value is stored, version must
        // be non-null.
        return appVersionStored == null ? false : version.equals(appVersionStored);
    }

    /**
     * Returns the configuration URI for the given app.
     */
    public Uri getConfigurationUri(AppCatalogEntry item) {
        String uriString = getUriForConfigurationUri(item);
        return appCatJsonProcessor.getConfigureUri(uriString);

    }

    private String getUriForConfigurationUri(AppCatalogEntry item) {
        String base = makeJsonUrl("/configureApp/");
        return base.concat("/" + item.getAppId());
    }

    public String getDescription(String appId) {
        // Passes this storage so the processor can use it while building the description.
        return appCatJsonProcessor.getDescription(appId, this);

    }

    public void downloadViaHttp(String urlFrom, String pathTo) {
        // A client is built for each call, using the URL's host. The finally block shuts down its
        // connection manager, so no connection outlives the call.
        HttpClient httpClient = AppCatalogStorage.getNewHttpClient(Uri.parse(urlFrom).getHost());
        HttpGet httpGet = new HttpGet(urlFrom);

        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            StatusLine statusLine = httpResponse.getStatusLine();
            int responseCode = statusLine.getStatusCode();
            // Only a 200 response writes the file; other codes are logged and leave any existing
            // file untouched.
            if (responseCode == HTTP_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream content = httpEntity.getContent();
                File to = new File(pathTo);
                // Creates or truncates the target. The nested finally closes the file first and
                // then the response stream, and the stream is closed even if closing the file
                // throws.
                FileOutputStream fileOutputStream = new FileOutputStream(to);
                try {
                    Util.copyStream(content, fileOutputStream);
                } finally {
                    try {
                        fileOutputStream.close();
                    } finally {
                        content.close();
                    }
                }
            } else {
                logger.error("Web server retruned error code when downloading icon: "+responseCode);
            }
        } catch (MalformedURLException e) {
            // Failures are logged and not rethrown, so callers cannot tell a failed download from
            // a successful one.
            logger.error("[AppCat]Mallformed URL downloading Icon", e);
        } catch (IOException e) {
            logger.error("[AppCat]IOException downloading Icon", e);
        } catch (NullPointerException e) {
            logger.error("[AppCat]NullPointerException downloading Icon", e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
