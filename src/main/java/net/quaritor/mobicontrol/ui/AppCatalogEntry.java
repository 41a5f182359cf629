/*
 * Holds one catalog application's data as given to the constructor and turns it into a list row.
 * inflate decodes the icon from getFullIconPath, draws a sash on new entries and formats the
 * price. getFullIconPath joins getIconCachePath and getUniqueFilename, so the icon's file name
 * follows from the app id. contains serves text search, and isNew is the only field that can
 * change after construction.
 */
package net.quaritor.mobicontrol.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Locale;

import net.quaritor.mobicontrol.common.R;

/**
 * One application offered by the app catalog server, as listed by its JSON.
 */
public class AppCatalogEntry {
    /** Catalog "Type" of applications from the public market; everything else is an enterprise app. */
    public static final String TYPE_MARKET = "Market";
    private static final String ICON_CACHE_FOLDER = "appcatalog";

    private final String name;
    private final Resources resources;
    private final Context context;
    private final String installState;
    private final String description;
    private final String type;
    private final String appId;
    private final List<String> screenShotUrls;
    private final String iconUrl;
    private final String vendor;
    private final boolean mandatory;
    private final Integer price;
    private final String installUrl;
    private final String version;
    private boolean isNew;
    private final SashText sashText;
    private final boolean hasConfigureUri;

    public AppCatalogEntry(String name, Resources resources, Context context, String installState, String description,
                           String type, String appId, List<String> screenShotUrls, String iconUrl, String vendor,
                           boolean mandatory, Integer price, String installUrl, String version, boolean isNew,
                           SashText sashText, boolean hasConfigureUri) {
        this.name = name;
        this.resources = resources;
        this.context = context;
        this.installState = installState;
        this.description = description;
        this.type = type;
        this.appId = appId;
        this.screenShotUrls = screenShotUrls;
        this.iconUrl = iconUrl;
        this.vendor = vendor;
        this.mandatory = mandatory;
        this.price = price;
        this.installUrl = installUrl;
        this.version = version;
        this.isNew = isNew;
        this.sashText = sashText;
        this.hasConfigureUri = hasConfigureUri;
    }

    /**
     * The row shown for this application in the catalog list and on top of its details.
     */
    public View inflate(final LayoutInflater inflater) {
        // Inflated with a null parent, so the layout root's layout params are not applied. A new
        // view is built on every call.
        final View view = inflater.inflate(R.layout.app_catalog_entry, null);
        final ImageView icon = (ImageView) view.findViewById(R.id.app_catalog_entry_icon);
        // decodeFile returns null when the file is missing or cannot be decoded. That null leads
        // to the default icon below.
        Bitmap bitmap = BitmapFactory.decodeFile(getFullIconPath());
        if (isNew) {
            // The sash is drawn onto the decoded icon, and the result then goes through the same
            // null check.
            bitmap = sashText.apply(bitmap);
        }
        if (bitmap != null) {
            icon.setImageBitmap(bitmap);
        } else {
            icon.setImageResource(R.drawable.icon);
        }
        ((TextView) view.findViewById(R.id.app_catalog_entry_name)).setText(name);
        // The price is in hundredths: 1999 shows as "19.99" and 5 as "0.05". Null and 0 both show
        // the free text. Locale.US keeps '.' as the separator. A null vendor or version becomes an
        // empty string in the details text.
        final String priceText = price == null || price == 0
                ? resources.getString(R.string.app_catalog_free)
                : String.format(Locale.US, "%d.%02d", price / 100, price % 100);
        ((TextView) view.findViewById(R.id.app_catalog_entry_details)).setText(resources.getString(
                R.string.app_catalog_entry_details, vendor == null ? "" : vendor, version == null ? "" : version, priceText));
        return view;
    }

    public boolean hasConfigureUri() {
        return hasConfigureUri;
    }

    public boolean isMarketApp() {
        // The comparison ignores case, so "market" also counts. A null type is not a market app.
        return TYPE_MARKET.equalsIgnoreCase(type);
    }

    public List<String> getScreenShotUrls() {
        return screenShotUrls;
    }

    /**
     * Folder of the downloaded icons and screenshots; created when missing.
     */
    public String getIconCachePath() {
        final File folder = new File(context.getCacheDir(), ICON_CACHE_FOLDER);
        // If the folder cannot be created, the cache folder itself is returned instead of a
        // missing path.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return context.getCacheDir().getAbsolutePath();
        }
        return folder.getAbsolutePath();
    }

    /**
     * A file name for this application's files, made from its id (or name) with only letters,
     * digits, '.', '-' and '_' kept.
     */
    public String getUniqueFilename() {
        final String key = appId != null ? appId : name;
        // Each disallowed character is replaced, not removed: "my.app/v 2" becomes "my.app_v_2".
        return key.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public String getAppId() {
        return appId;
    }

    /**
     * True when the name, vendor or description contains the text, ignoring case; the empty text
     * matches every entry.
     */
    public boolean contains(final String text) {
        if (text == null || text.length() == 0) {
            return true;
        }
        // Both sides are lowercased with the default locale, so the search "MAP" matches the name
        // "Maps". Null fields are skipped by containsLower.
        final String needle = text.toLowerCase(Locale.getDefault());
        return containsLower(name, needle) || containsLower(vendor, needle) || containsLower(description, needle);
    }

    private static boolean containsLower(final String value, final String needle) {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(needle);
    }

    public String getFullIconPath() {
        // Example: the id "my.app" gives <cacheDir>/appcatalog/my.app.
        return getIconCachePath() + "/" + getUniqueFilename();
    }

    public String getVersion() {
        return version;
    }

    /**
     * This flag decides whether inflate draws the sash on the icon.
     */
    public void setNew(final boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }

    public String getInstallState() {
        return installState;
    }

    public String getIconUrls() {
        return iconUrl;
    }

}
