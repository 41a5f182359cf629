// Stand-in for the Webroot engine SDK (a vendor part): URL classifications.
package com.webroot.engine;

public enum UrlClassificationEnum {
    InIgnoreList,
    InBlockList,
    Unknown
}
