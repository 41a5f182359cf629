/*
 * Reads the web filter configuration from the settings section named by FeatureSection.WEB_FILTER
 * and builds a WebfilterConfig from it. The enabled flag and block page url sit under fixed keys,
 * while the whitelist and blocked categories are indexed lists: a count key says how many slots to
 * read, and each slot is found by key name plus index. get reads everything in one pass,
 * normalising the block page url and dropping empty or unknown entries; isEnabled reads just the
 * flag.
 */
package net.quaritor.mobicontrol.shield.webfilter;

import com.google.inject.Inject;
import com.webroot.engine.UrlClassificationEnum;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.agent.FeatureSection;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Provides read access to Web filter config from the settings storage.
 */
public class WebfilterConfigStorage {

    static final String WEBFILTER_SECTION = FeatureSection.WEB_FILTER.getName();

    static final StorageKey ENABLED_FLAG = StorageKey.forSectionAndKey(
                WEBFILTER_SECTION, "Enabled");

    static final StorageKey BLOCK_PAGE_URL = StorageKey.forSectionAndKey(
                WEBFILTER_SECTION, "BlkUrl");

    /**
     * Base key names for indexed whitelist entries; slot i uses both names with the same index i
     * for one entry.
     */
    static final String WHITELIST_URL = "Url";
    static final String WHITELIST_IGNORE_DOMAIN_FLAG = "IgnrDomain";
    static final StorageKey WHITELIST_URLS_COUNT = StorageKey.forSectionAndKey(
                WEBFILTER_SECTION, "WhiteUrlCnt");


    /**
     * Base name for indexed category slots; their count is stored under the differently named
     * WebFiltrCats key.
     */
    static final String CATEGORY = "Cat";
    static final StorageKey CATEGORY_COUNT = StorageKey.forSectionAndKey(
                WEBFILTER_SECTION, "WebFiltrCats");

    private final SettingsStorage settingsStorage;
    private final Logger logger;

    @Inject
    public WebfilterConfigStorage(final SettingsStorage settingsStorage, final Logger logger) {
        Assert.notNull(settingsStorage, "settingsStorage parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");

        this.settingsStorage = settingsStorage;
        this.logger = logger;
    }

    /**
     * @return true if web filter is enabled in storage.
     */
    public boolean isEnabled() {
        return settingsStorage.getValue(ENABLED_FLAG).getBoolean(false);
    }

    /**
     * Get web filtering configuration.
     *
     * @return a {@link WebfilterConfig} holding the config values.
     */
    public WebfilterConfig get() {
        logger.debug("[WebfilterConfigStorage][get] - begin");

        // Reads the same flag as isEnabled; a missing flag means disabled.
        final boolean enabled = settingsStorage.getValue(ENABLED_FLAG).getBoolean(false);
        // A missing block page url stays null through sanitizing and reaches WebfilterConfig as
        // null.
        final String tempBlockPageUrl = settingsStorage.getValue(BLOCK_PAGE_URL).getString(null);
        final String blockPageUrl = sanitizeBlockPageUrl(tempBlockPageUrl);
        final List<WebfilterUrl> whitelist = readUrlsWhitelist();
        final List<Category> blockedCategories = readBlockedCategories();

        final WebfilterConfig webfilterConfig = new WebfilterConfig(enabled, whitelist, blockedCategories, blockPageUrl);

        logger.debug("[WebfilterConfigStorage][get] - end - webfilterConfig: %s", webfilterConfig);

        return webfilterConfig;
    }

    private String sanitizeBlockPageUrl(final String blockPageUrl) {
        // Prepends "http://" when the url has no scheme.
        String tempBlockPageUrl = blockPageUrl;
        if (tempBlockPageUrl == null) {
            return null;
        }
        try {
            final URI uri = new URI(tempBlockPageUrl);

            if (uri.getScheme() == null) {
                tempBlockPageUrl = "http://" + tempBlockPageUrl;
            }
        } catch (URISyntaxException e) {
            // A syntax error is only logged; the unmodified string is still returned.
            logger.error("[WebfilterConfigStorage][sanitizeBlockPageUrl] the url:%s has passing issue!!", tempBlockPageUrl);
        }

        return tempBlockPageUrl;
    }

    private List<WebfilterUrl> readUrlsWhitelist() {

        // Reads all the stored white urls into a whitelist.
        final int count = settingsStorage.getValue(WHITELIST_URLS_COUNT).getInteger(0);

        final List<WebfilterUrl> whitelist = new ArrayList<WebfilterUrl>();

        // Slots run from 0 to count minus 1; with a missing or zero count the list is empty, and
        // slots beyond the count are never read.
        for (int i = 0; i < count; i++) {
            StorageValue value = settingsStorage.getValue(StorageKey.forSectionKeyIndex(
                    WEBFILTER_SECTION, WHITELIST_URL, i));
            if (!value.isEmpty()) {
                final String url = value.getString();
                final boolean ignoreDomain = settingsStorage.getValue(StorageKey.forSectionKeyIndex(
                        WEBFILTER_SECTION, WHITELIST_IGNORE_DOMAIN_FLAG, i)).getBoolean(false);
                // Every whitelisted url is tagged InIgnoreList; the ignore-domain flag defaults to
                // false when its slot is missing.
                whitelist.add(new WebfilterUrl(url, UrlClassificationEnum.InIgnoreList, ignoreDomain));
            }
        }

        return whitelist;
    }

    private List<Category> readBlockedCategories() {
        // A missing count reads as 0, giving an empty list.
        final int count = settingsStorage.getValue(CATEGORY_COUNT).getInteger(0);

        final List<Category> categories = new ArrayList<Category>();

        // As in the whitelist, empty slots are skipped here.
        for (int i = 0; i < count; i++) {
            final StorageValue value = settingsStorage.getValue(StorageKey.forSectionKeyIndex(
                    WEBFILTER_SECTION, CATEGORY, i));
            if (value.isEmpty()) {
                continue;
            }
            final String categoryString = value.getString();
            // A stored string that names no Category constant exactly is logged and skipped.
            try {
                // valueOf is case-sensitive, and duplicates are kept, so a category stored in two
                // slots appears twice.
                categories.add(Category.valueOf(categoryString));
            } catch (IllegalArgumentException e) {
                logger.error("[WebfilterConfigStorage][readBlockedCategories] unknown category:%s", categoryString);
            }
        }

        return categories;
    }
}
