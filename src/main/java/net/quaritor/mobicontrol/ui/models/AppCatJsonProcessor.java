/*
 * Downloads application-catalog JSON over HTTP GET and turns it into AppCatalogEntry objects, a
 * single app description or a configuration Uri. Every public path goes through getJsonObject,
 * which returns null only for a URL that fails UrlValidator; otherwise it returns the response
 * body, or an empty or partial string when the status is not 200 or reading fails. The parsing
 * methods then read the "Apps" array or the "ConfigurationUri" key and fall back to an empty list,
 * empty text or null on JSON errors. The constructor registers the "new" sash label with the
 * injected SashText, which every created entry receives.
 */
package net.quaritor.mobicontrol.ui.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.ui.AppCatalogEntry;
import net.quaritor.mobicontrol.ui.SashText;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle processing of JSON data and
 * communicating with the User Interface to display relevant information
 */
public class AppCatJsonProcessor {
    /**
     * Key names read from each app object of the catalog JSON.
     */
    public static final String APP_ID = "AppID";
    public static final String DESCRIPTION = "Description";
    public static final String TYPE = "Type";
    public static final String ICON_URL = "IconURL";
    public static final String VERSION = "Version";
    public static final String INSTALL_URL = "InstallURL";
    public static final String INSTALL_STATE = "InstallState";
    public static final String SCREENSHOT_URLS = "ScreenshotURLs";
    public static final String VENDOR = "Vendor";
    public static final String NAME = "Name";
    public static final String PRICE = "Price";
    public static final String CONFIGURATION_URI_TEMPLATE = "ConfigurationUriTemplate";
    public static final String CONFIGURATION_URI = "ConfigurationUri";
    public static final String MANDATORY = "Mandatory";
    /**
     * Cached from the context in the constructor and passed to each AppCatalogEntry.
     */
    private final Resources resources;
    private Logger logger;
    private final MessageBus messageBus;
    private final Context context;
    private final SashText sashText;

    /**
     * Registers the sash text before storing the fields, using dimensions, typeface and colour
     * from resources; each construction adds the text again to the injected SashText.
     */
    @Inject
    public AppCatJsonProcessor(final Logger logger, final MessageBus messageBus, SashText sashText, Context context) {
        //setting text for "New ribbon"
        sashText.addText(context.getString(R.string.cm_new),
                context.getResources().getDimension(R.dimen.list_icon_size),
                Typeface.SANS_SERIF,
                context.getResources().getDimension(R.dimen.sash_text_size),
                context.getResources().getColor(R.color.sash_text_color),
                context.getResources().getDimension(R.dimen.sash_offset));

        this.logger = logger;
        this.messageBus = messageBus;
        this.resources = context.getResources();
        this.sashText = sashText;
        this.context = context;
    }

    //grab Json Object from Server - returns downloaded JSON object, or null for an invalid URL
    String getJsonObject(final String jsonUrl) {

        // null is returned only from the invalid-URL branch below; every other outcome reaches the
        // builder conversion at the end and yields a string, possibly empty.
        String json = null;
        //do simple Validation before issuing Http Get
        if (!UrlValidator.getInstance().isValid(jsonUrl)) {
            return json;
        }

        //do Http Get
        StringBuilder builder = new StringBuilder();
        HttpClient client = null;
        HttpGet httpGet;
        InputStreamReader inputStreamReader = null;
        try {
            final Uri jsonUri = Uri.parse(jsonUrl);
            // The client is obtained from AppCatalogStorage for this host and is shut down in the
            // finally block whatever happens.
            client = AppCatalogStorage.getNewHttpClient(jsonUri.getHost());
            httpGet = new HttpGet(URI.create(jsonUrl));
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Any status other than 200 is logged and leaves the builder empty, so the caller gets
            // an empty string rather than null.
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                inputStreamReader = new InputStreamReader(content);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line;
                try {
                    // Lines are joined without separators; line breaks between JSON tokens are
                    // only whitespace, so parsing is unaffected.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } finally {
                    reader.close();
                }
            } else {
                logger.error("[Application Catalog][JSON]Failed to download JSON");
            }
        } catch (ClientProtocolException e) {
            logJsonError(e);
        } catch (IOException e) {
            logJsonError(e);
        } catch (IllegalArgumentException e) {
            logJsonError(e);
        } finally {
            // The reader may already be closed by the inner finally; closing a Closeable again has
            // no further effect, and a failure is only logged.
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e) {
                logJsonError(e);
            }
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        json = builder.toString();
        return json;

    }

    private void logJsonError(final Exception e) {
        logger.error("error reading AppCatalog JSON Content", e);
    }

    /**
     * A null body gives an empty list; an empty body reaches createAppCatList, where parsing fails
     * and also yields an empty list. The unread-count message is sent in both cases, after the
     * list is built.
     */
    public List<AppCatalogEntry> getAppCatalogEntries(final String appCatUrl) {
        String appCatalogJsonObject = getJsonObject(appCatUrl);
        List<AppCatalogEntry> appCatList;
        if (appCatalogJsonObject == null) {
            appCatList = new ArrayList<AppCatalogEntry>();
        } else {
            appCatList = createAppCatList(appCatalogJsonObject);
        }

        this.messageBus.sendMessageSilently(Message
                .forDestination("net.quaritor.mobicontrol.UNREAD_NUMBER_CHANGED"));


        return appCatList;
    }

    /**
     * One try block surrounds the whole loop, so a JSON or number error in any app stops parsing
     * there and returns the entries built so far; for example, if the third app lacks Name, only
     * the first two are returned.
     */
    private List<AppCatalogEntry> createAppCatList(final String appCatalogJsonObject) {
        List<AppCatalogEntry> appCatalogEntries = new ArrayList<AppCatalogEntry>();
        try {
            JSONObject root = new JSONObject(appCatalogJsonObject);
            JSONArray apps = root.getJSONArray("Apps");

            for (int i = 0; i < apps.length(); i++) {
                JSONObject jsonObject = apps.getJSONObject(i);
                // Optional string fields default to null when their key is absent.
                String installState = jsonObject.optString(INSTALL_STATE, null);
                String description = jsonObject.optString(DESCRIPTION, null);
                String type = jsonObject.optString(TYPE, null);
                String appId = jsonObject.optString(APP_ID,null);
                JSONArray screenShotUrlsJson = null;
                try {
                    /**
                     * ScreenShotUrls may not have a key for all apps, JSON then throws
                     * which is handled in Catch block and an empty list is used.
                     */
                    screenShotUrlsJson = jsonObject.getJSONArray(SCREENSHOT_URLS);
                } catch (JSONException e) {
                    //do nothing (this is okay)
                }

                List<String> screenshotUrls = new ArrayList<String>();
                if (screenShotUrlsJson != null) {
                    int len = screenShotUrlsJson.length();
                    for (int j = 0; j < len; j++) {
                        // Each element is converted with toString, so non-string values are kept
                        // as their JSON text.
                        screenshotUrls.add(screenShotUrlsJson.get(j).toString());
                    }
                }
                String iconUrl = jsonObject.optString(ICON_URL, null);
                String vendor = jsonObject.optString(VENDOR, null);
                String version = jsonObject.optString(VERSION, null);
                // Name is the only required key here: getString throws JSONException when it is
                // absent, which ends the loop.
                String name = jsonObject.getString(NAME);
                String installUrl = jsonObject.optString(INSTALL_URL, null);
                boolean mandatory = jsonObject.optBoolean(MANDATORY,false);
                // Price is stored in hundredths, so "2.50" becomes 250. The value is rounded
                // to the nearest hundredth.
                Integer price = (int) Math.round(Double.valueOf(jsonObject.optString(PRICE,"0"))*100.0);
                //we answer the question "has configuration uri" by determining if a value exists under the
                //key "ConfigurationUriTemplate"
                boolean hasConfigurationUri = jsonObject.optString(CONFIGURATION_URI_TEMPLATE, "").length()>0;
                // Every entry shares the single sashText instance and receives false for that flag
                // argument.
                appCatalogEntries.add(new AppCatalogEntry(name, resources, context, installState, description, type, appId, screenshotUrls, iconUrl, vendor, mandatory, price, installUrl, version, false,sashText, hasConfigurationUri));
            }

        } catch (JSONException e) {
            logError(e);
        } catch (NumberFormatException e) {
            logError(e);
        }

        return appCatalogEntries;
    }

    /**
     * Requests the catalog URL with an appId query appended (base URL U and ID 42 give
     * U?appId=42), then scans the returned Apps for a matching AppID. Returns "" when the URL is
     * invalid, the body does not parse, no app matches or the match has no Description.
     */
    public String getDescription(final String appIdToGet, AppCatalogStorage appCatalogStorage) {
        String description = "";
        String appCatUrlWithId = appCatalogStorage.getJsonAppCatUrl() + "?appId=" + appIdToGet;
        String appCatalogJsonObject = getJsonObject(appCatUrlWithId);
        if (appCatalogJsonObject == null) {
            return description;
        }

        try {
            JSONObject root = new JSONObject(appCatalogJsonObject);
            JSONArray apps = root.getJSONArray("Apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject jsonObject = apps.getJSONObject(i);
                String appId = jsonObject.optString(APP_ID,null);

                // Calling equals on appIdToGet means entries without an AppID (null) simply do not
                // match.
                if (appIdToGet.equals(appId)) {
                    description =  jsonObject.optString(DESCRIPTION, "");
                    break;
                }
            }

        } catch (JSONException e) {
            // JSON errors are printed to standard error and the empty description is kept.
            e.printStackTrace();
        }
        return description;
    }

    @Nullable
    public Uri getConfigureUri(String uri) {
        Uri configUri = null;
        try {
            String jsonObject = getJsonObject(uri);
            if (jsonObject == null) {
                return null;
            }
            JSONObject root = new JSONObject(jsonObject);
            String tmpUri = root.getString(CONFIGURATION_URI);
            configUri = Uri.parse(parseConfigString(tmpUri));
        } catch ( JSONException | IOException e) {
            configUri = null;
        }

        return configUri;
    }

    @VisibleForTesting
    public static String parseConfigString(final String str) throws IOException {
        Writer writer = new StringWriter();

        StringEscapeUtils.unescapeJava(writer, str);
        return writer.toString();
    }

    private void logError(final Exception e) {
        logger.error("AppCatJsonProcessor:", e);
    }

}
