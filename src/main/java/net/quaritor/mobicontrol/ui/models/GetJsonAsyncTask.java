/*
 * Loads the catalog off the UI thread, hands the list to the cache, then refreshes icons and the
 * new-item count. The progress bar is shown in onPreExecute and hidden once publishProgress runs
 * after the list is stored, before icons download. The fragment singleton is told to refresh after
 * the list arrives and again after each icon download.
 */
package net.quaritor.mobicontrol.ui.models;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.util.List;

import net.quaritor.mobicontrol.ui.AppCatalogEntry;
import net.quaritor.mobicontrol.ui.AppCatalogFragment;

/**
 * Gets url on device which provides JSON. Populate cache object.
 */
public class GetJsonAsyncTask extends AsyncTask<String, Void, Void> {
    private final AppCatalogStorage appCatalogStorage;
    private final ProgressBar progressBar;
    /**
     * Milliseconds in three days: 3*24*60*60*1000 = 259,200,000, computed in int arithmetic, which
     * fits.
     */
    private final static long THREE_DAYS = 3 * 24 * 60 * 60 * 1000;
    private final AppCatalogCache appCatalogCache;

    public GetJsonAsyncTask(AppCatalogStorage appCatalogStorage,
            AppCatalogCache appCatalogCache, ProgressBar progressBar) {
        this.appCatalogStorage = appCatalogStorage;
        this.appCatalogCache = appCatalogCache;
        this.progressBar = progressBar;
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        if (progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        List<AppCatalogEntry> entries = appCatalogStorage.getAppCatalogEntries();
        appCatalogCache.setCompleteList(entries);
        // This progress step exists only to hide the progress bar on the UI thread.
        publishProgress((Void) null);
        AppCatalogFragment.getSingleton().refreshComplete();

        downloadImages(entries);
        updateBadge(entries);

        return null;
    }

    /**
     * Updates the count of new items.
     */
    private void updateBadge(List<AppCatalogEntry> entries) {
        int count = 0;
        for (AppCatalogEntry enrty : entries) {
            if (enrty.isNew()) {
                count++;
            }
        }
        // Counts entries whose new flag was set by getAppCatalogEntries.
        appCatalogStorage.updateNewItemCount(count);
    }

    /**
     * Updates icon files if missing or out of date
     *
     * @return true if any icons were downloaded, otherwise false
     */
    private boolean downloadImages(List<AppCatalogEntry> entries) {
        boolean wasDownloaded = false;
        for (AppCatalogEntry entry : entries) {
            File file = new File(entry.getFullIconPath());
            if (isOutdatedFile(file)) {
                downloadIcon(entry);
                AppCatalogFragment.getSingleton().refreshComplete();
                wasDownloaded = true;
            }
        }
        return wasDownloaded;
    }

    public final void downloadIcon(AppCatalogEntry item) {
        appCatalogStorage.downloadViaHttp(item.getIconUrls(), item.getFullIconPath());
    }

    private boolean isOutdatedFile(File file) {
        // A file is fetched again if it is missing or was last modified more than three days ago;
        // e.g. a file written four days ago is outdated. A failed download leaves the old file, so
        // it is retried on the next run.
        return !(file.exists()) || file.lastModified() + THREE_DAYS < System.currentTimeMillis();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
