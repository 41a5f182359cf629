/*
 * Carries one web filter configuration from whoever builds it to SecureWebManager.apply. The
 * fields are final, but the lists are kept as passed, so later changes to the caller's lists show
 * through here.
 */
package net.quaritor.mobicontrol.shield.webfilter;

import java.util.Collections;
import java.util.List;

/**
 * Web filter configuration: on or off, allowed URLs, blocked categories and the block page.
 */
public class WebfilterConfig {

    private final boolean enabled;
    private final List<WebfilterUrl> whitelist;
    private final List<Category> blockedCategories;
    private final String blockPageUrl;

    public WebfilterConfig(final boolean enabled, final List<WebfilterUrl> whitelist,
                           final List<Category> blockedCategories, final String blockPageUrl) {
        this.enabled = enabled;
        this.whitelist = whitelist;
        this.blockedCategories = blockedCategories;
        this.blockPageUrl = blockPageUrl;
    }

    /**
     * The configuration that filters nothing.
     */
    public static WebfilterConfig empty() {
        // Collections.emptyList is immutable, so adding to these lists throws; SecureWebManager
        // passes the null block page URL on unchanged.
        return new WebfilterConfig(false, Collections.<WebfilterUrl>emptyList(), Collections.<Category>emptyList(), null);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<WebfilterUrl> getWhitelist() {
        return whitelist;
    }

    public List<Category> getBlockedCategories() {
        return blockedCategories;
    }

    public String getBlockPageUrl() {
        return blockPageUrl;
    }

    @Override
    public String toString() {
        // Used in the debug line that SecureWebManager logs before applying the configuration.
        return "WebfilterConfig{enabled=" + enabled + ", whitelist=" + whitelist + ", blockedCategories="
                + blockedCategories + ", blockPageUrl=" + blockPageUrl + "}";
    }
}
