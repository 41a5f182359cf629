/*
 * Immutable value for one URL entry, holding its text, the engine's classification and the
 * ignoreDomain flag. It defines no equals or hashCode, so two instances with the same URL count as
 * different objects in lists and sets. SecureWebManager reads only the URL text.
 */
package net.quaritor.mobicontrol.shield.webfilter;

import com.webroot.engine.UrlClassificationEnum;

/**
 * A URL of the web filter lists, with its classification and whether its whole domain is meant.
 */
public class WebfilterUrl {

    private final String url;
    private final UrlClassificationEnum classification;
    private final boolean ignoreDomain;

    public WebfilterUrl(final String url, final UrlClassificationEnum classification, final boolean ignoreDomain) {
        this.url = url;
        this.classification = classification;
        this.ignoreDomain = ignoreDomain;
    }

    public String getUrl() {
        return url;
    }

    public UrlClassificationEnum getClassification() {
        return classification;
    }

    public boolean isIgnoreDomain() {
        return ignoreDomain;
    }

    @Override
    public String toString() {
        return "WebfilterUrl{" + url + ", " + classification + ", ignoreDomain=" + ignoreDomain + "}";
    }
}
