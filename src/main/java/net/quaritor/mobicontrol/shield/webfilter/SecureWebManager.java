/*
 * Translates a WebfilterConfig into plain values for the secure web client. The whitelist becomes
 * a list of URL strings and the blocked categories become their enum names. Both lists go,
 * together with the enabled flag and the block page URL, to SecureWebConfigurationManager in one
 * call.
 */
package net.quaritor.mobicontrol.shield.webfilter;

import android.content.Context;

import com.google.inject.Inject;
import com.webroot.secureweb.client.SecureWebConfigurationManager;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Hands the web filter configuration to the secure web browser.
 */
public class SecureWebManager {

    private final Context context;
    private final Logger logger;

    @Inject
    public SecureWebManager(final Context context, final Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    public void apply(final WebfilterConfig config) {
        logger.debug("[SecureWebManager][apply] %s", config);
        final List<String> allowedUrls = new ArrayList<String>();
        for (WebfilterUrl url : config.getWhitelist()) {
            // Only the URL text is passed; the classification and ignoreDomain are not sent.
            allowedUrls.add(url.getUrl());
        }
        final List<String> blockedCategories = new ArrayList<String>();
        for (Category category : config.getBlockedCategories()) {
            // name() yields the exact constant, for example SOCIAL_NETWORKING.
            blockedCategories.add(category.name());
        }
        SecureWebConfigurationManager.setConfiguration(context, config.isEnabled(), allowedUrls, blockedCategories,
                config.getBlockPageUrl());
    }
}
