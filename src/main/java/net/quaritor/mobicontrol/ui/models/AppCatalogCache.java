/*
 * Holds the complete downloaded app list and narrows it on request by a search text and by which
 * of two tabs is active. A caller replaces the list with setCompleteList, sets the text with
 * setSearchFilter and flips the tab with switchTab. getFilteredList applies the text filter first
 * and the source filter second, building new lists each time, so filtering never changes the
 * stored list. Equality and hashing look only at the stored list, not at the search text or the
 * tab.
 */
package net.quaritor.mobicontrol.ui.models;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.ui.AppCatalogEntry;

/**
 * Cached tracker for the list of apps downloaded from the internet
 */
public class AppCatalogCache {
    /**
     * Search text in effect until setSearchFilter is first called.
     */
    public static final String INITIAL_SEARCH_STRING = "";
    private final MessageBus messageBus;
    /**
     * Starts empty, so getFilteredList returns an empty list before any list is set;
     * setCompleteList stores the caller's list itself rather than a copy.
     */
    private List<AppCatalogEntry> fullAppCatEntries;
    private String text = INITIAL_SEARCH_STRING;
    /**
     * True when the wanted entries are those whose isMarketApp() is true.
     */
    private boolean shouldBeMarket;
    private final String enterpriseTabName;

    public AppCatalogCache(MessageBus messageBus, Context context, int startingTabPos) {
        this.messageBus = messageBus;
        this.fullAppCatEntries = new ArrayList<AppCatalogEntry>();

        // Tab position 0 selects market entries; any other position, e.g. 1 or -1, selects the
        // rest.
        if (startingTabPos == 0) {
            this.shouldBeMarket = true;
        } else {
            this.shouldBeMarket = false;
        }
        this.enterpriseTabName = context.getString(R.string.Enterprise);

    }

    /**
     * Starts on tab position 0, so market entries are selected first.
     */
    public AppCatalogCache(MessageBus messageBus, Context context) {
        this(messageBus, context, 0);
    }

    public void setCompleteList(List<AppCatalogEntry> completeList) {

        this.fullAppCatEntries = completeList;
    }


    public void setSearchFilter(String text) {
        this.text = text;
    }

    public List<AppCatalogEntry> getFilteredList() {
        List<AppCatalogEntry> filteredEntries = new ArrayList<AppCatalogEntry>();
        for (AppCatalogEntry appCatalogEntry : fullAppCatEntries) {
            // Each entry decides for itself whether it matches the current text.
            if (appCatalogEntry.contains(text)) {
                filteredEntries.add(appCatalogEntry);
            }
        }
        // Example: entries A (market) and B (not market) both match, and shouldBeMarket is true,
        // so the result is [A].
        return filterBySource(filteredEntries);

    }

    public void switchTab() {
        // Each call toggles, so two calls return to the starting tab.
        this.shouldBeMarket = !this.shouldBeMarket;
    }

    public boolean isMarketTab() {
        return shouldBeMarket;
    }

    /**
     * Keeps entries whose isMarketApp() equals shouldBeMarket and preserves their order.
     */
    private List<AppCatalogEntry> filterBySource(List<AppCatalogEntry> startingList) {
        List<AppCatalogEntry> filteredEntries = new ArrayList<AppCatalogEntry>();
        for (AppCatalogEntry appCatalogEntry : startingList) {
            if (appCatalogEntry.isMarketApp() == shouldBeMarket) {
                filteredEntries.add(appCatalogEntry);
            }
        }
        return filteredEntries;
    }

    /**
     * Compare two internal lists of apps. Use appID and iconFilename to compare
     */
    @Override
    public boolean equals(Object other) {
        boolean result;

        // Another cache is compared entry by entry. The same object, or any other type, goes to
        // Object.equals, which is identity.
        if ((other instanceof AppCatalogCache) && (other != this)) {
            AppCatalogCache otherCat = (AppCatalogCache) other;
            if (fullAppCatEntries.size() == otherCat.fullAppCatEntries.size()) {
                result = true;
                int index = 0;
                List<AppCatalogEntry> otherList = otherCat.fullAppCatEntries;
                for (AppCatalogEntry appEntry : fullAppCatEntries) {
                    // The match is positional, so the same apps in a different order are not
                    // equal.
                    AppCatalogEntry otherEntry = otherList.get(index);
                    if (!appEntry.getAppId().equals(otherEntry.getAppId())) {
                        result = false;
                        break;
                    }

                    // Icon paths are compared both as strings and as File objects; any mismatch
                    // returns false at once.
                    if (!otherEntry.getFullIconPath().equals(appEntry.getFullIconPath())) {
                        return false;
                    }
                    File mine = new File(otherEntry.getFullIconPath());
                    File yours = new File(appEntry.getFullIconPath());
                    if (!mine.equals(yours)) {
                        return false;
                    }
                    index++;
                }
            } else {
                result = false;
            }
        } else {
            result = super.equals(other);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hashcode = 0;

        // Hashes exactly the two fields that equals compares. The sum ignores order and wraps on
        // overflow.
        for (AppCatalogEntry appEntry : fullAppCatEntries){
            hashcode += appEntry.getAppId().hashCode();
            hashcode += appEntry.getFullIconPath().hashCode();
        }

        return hashcode;
    }
}
