/*
 * Shows the details of one app catalog entry: the entry's own row, a swipeable pager of
 * screenshots read from cached files, an HTML description in a web view, and a configure button
 * when the entry has a configure URI. setItem must be called before the view is created. Each
 * start launches two background tasks. One downloads every screenshot URL to an index-based cache
 * file and then posts a bus message; the listener registered in onStart rebuilds the pager adapter
 * on the UI thread so that it picks up those files. The other fetches the description and reloads
 * the web view.
 */
package net.quaritor.mobicontrol.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.ui.models.AppCatalogStorage;
import net.quaritor.mobicontrol.util.Assert;

public class AppCatalogDetailsFragment extends Fragment {
    public static final String EMPTY_STRING = "";
    /**
     * Inserted between the entry's unique filename and the screenshot index, giving names such as
     * "<cachePath>/<unique>ss0" and "<cachePath>/<unique>ss1".
     */
    public static final String SCREENSHOT_EXTENSION = "ss";

    @Inject
    private AppCatalogStorage appCatalogStorage;

    @Inject
    private Logger logger;

    @Inject
    private MessageBus messageBus;

    private AppCatalogEntry item;
    private Button configureButton;
    private WebView descriptionTextView;
    private ViewPager viewPager;
    private ProgressBar screenshotProgressBar;

    /**
     * The bus may deliver on a non-UI thread, so the adapter rebuild is posted to the UI thread.
     * The null check skips messages that arrive before onCreateView has assigned the pager.
     */
    private final MessageListener messageListener = new MessageListener() {
        @Override
        public void receive(final Message message) throws MessageListenerException {
            if (viewPager != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setScreenShotAdapter();
                    }
                });
            }
        }
    };

    /**
     * Starts empty and is overwritten by the description task off the UI thread. It is read on the
     * UI thread by updateDescription.
     */
    private String descriptionString = EMPTY_STRING;

    @Override
    public void onStart() {
        super.onStart();
        // Both tasks deliver their results in onPostExecute on the UI thread after onStart
        // returns, so the listener registered below is already in place when the download message
        // is sent.
        downloadScreenShots();
        downloadDescription();

        // Paired with the unregister in onStop, so messages sent while the fragment is stopped are
        // not received.
        messageBus.registerListener("net.quaritor.mobicontrol.ui.APP_CATALOG_SCREEN_SHOTS_DOWNLOADED", messageListener);
    }

    private final void downloadScreenShots() {
    	DownloadScreenShotsAsyncTask<Object> downloadScreenShotsAsyncTask = new DownloadScreenShotsAsyncTask<Object>();
        downloadScreenShotsAsyncTask.execute((Object[]) null);
    }

    private void downloadDescription() {
        UpdateDescriptionAsyncTask updateDescriptionAsyncTask = new UpdateDescriptionAsyncTask();
        updateDescriptionAsyncTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the default text after a configure launch, for example on returning from the
        // launched activity. It uses the same condition that decides whether onCreateView assigns
        // configureButton.
        if (item.hasConfigureUri()) {
            setDefaultConfigureButtonText();
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Injection happens at attach time, so the storage, logger and bus fields are set before
        // onCreateView and onStart use them.
        BaseApplication.getInjector().injectMembers(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        messageBus.unregisterListener("net.quaritor.mobicontrol.ui.APP_CATALOG_SCREEN_SHOTS_DOWNLOADED", messageListener);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The entry must be supplied through setItem before the view is built, because every later
        // step reads it.
        Assert.notNull(item);
        View view = inflater.inflate(R.layout.fragment_application_catalog_details, null);
        LinearLayout rowDetails = (LinearLayout) view.findViewById(R.id.rowEntry);
        View inflate = item.inflate(inflater);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowDetails.addView(inflate, params);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        screenshotProgressBar = (ProgressBar) view.findViewById(R.id.screenshotProgressBar);
        // The first adapter is built only from files already in the cache, so it can have zero
        // pages until the download message triggers a rebuild.
        setScreenShotAdapter();
        descriptionTextView = (WebView) view.findViewById(R.id.description);
        updateDescription();
        updateConfigure(view);

        logDebug("DetailsFrag, oncreateview done, pager adapter set");
        // The pager is shown only for market apps that list at least one screenshot URL.
        if (!item.isMarketApp() || !hasScreenShots()) {
            viewPager.setVisibility(View.GONE);
        }
        return view;
    }

    private void updateConfigure(final View view) {
        // Without a configure URI the row stays in its layout state and configureButton stays
        // null.
        if (item.hasConfigureUri()) {
            View rowConfigure = view.findViewById(R.id.rowConfigure);
            rowConfigure.setVisibility(View.VISIBLE);
            configureButton = (Button) view.findViewById(R.id.configureButton);
            configureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    DownloadAndExecuteConfigureUri downloadAndExecuteConfigureUri = new DownloadAndExecuteConfigureUri();
                    downloadAndExecuteConfigureUri.execute(null, null, null);
                }
            });
        }
    }

    private boolean hasScreenShots() {
        // Counts listed URLs, not screenshot files that were actually downloaded or decoded.
        return item.getScreenShotUrls().size() > 0;
    }

    /**
     * A fresh adapter is built on each refresh. Because getItemPosition reports every page as
     * gone, the pager drops its old pages and reloads from the files.
     */
    private void setScreenShotAdapter() {
        ScreenShotPagerAdapter adapter = getNewScreenShotAdapter();
        viewPager.setAdapter(adapter);
    }

    private ScreenShotPagerAdapter getNewScreenShotAdapter() {
        ScreenShotPagerAdapter adapter = new ScreenShotPagerAdapter(item.getScreenShotUrls().size());
        return adapter;
    }

    private void updateDescription() {
        // A null or empty value is replaced in the field itself, so the placeholder stays for
        // later calls until the task stores a new description.
        if (descriptionString == null || descriptionString.equals(EMPTY_STRING)) {
            descriptionString = "No description provided";
        }
        // A null encoding means the data is not treated as base64.
        descriptionTextView.loadData(descriptionString, "text/html; charset=UTF-8", null);

    }

    public void setItem(final AppCatalogEntry item) {
        this.item = item;
        getItem();
    }

    public AppCatalogEntry getItem() {
        return item;
    }

    private void logDebug(final String mstring) {
        logger.debug("[AppCatDetails] " + mstring);
    }

    private void setDefaultConfigureButtonText() {
        configureButton.setText(R.string.app_catalog_configure_button);
    }

    /**
     * Package-visible. Index 2 with cache path "/c" and unique name "app" gives "/c/appss2".
     */
    String getScreenShotFileName(final int index) {
        return item.getIconCachePath() + "/" + item.getUniqueFilename() + SCREENSHOT_EXTENSION + index;
    }

    /**
     * Shows a wait text, fetches the configuration URI in the background, then opens it with a
     * VIEW intent. The button text is reset in every outcome.
     */
    private class DownloadAndExecuteConfigureUri extends AsyncTask<Void, Void, Void> {
        private Uri configurationUri;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            configureButton.setText(R.string.app_catalog_configure_button_pleasewait);
            configureButton.setPressed(true);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            configurationUri = appCatalogStorage.getConfigurationUri(item);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            configureButton.setText(R.string.app_catalog_configure_button_launching);
            if (configurationUri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, configurationUri);
                // Needed because the intent may be started from a context outside the current
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    logger.error("[AppCatDetails] Activity not found to handle intent for configuration URI");
                }
            } else {
                logger.error("[AppCatDetails] error downloading configure URI");
            }
            setDefaultConfigureButtonText();
        }
    }

    private class UpdateDescriptionAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            // Runs on a worker thread. The stored string is read on the UI thread in
            // onPostExecute.
            String appId = item.getAppId();
            descriptionString = appCatalogStorage.getDescription(appId);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            updateDescription();
        }

    }

    private class DownloadScreenShotsAsyncTask<Object> extends AsyncTask<Object, Object, Object> {
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// Runs on the UI thread before the download and counts which index-named cache files
    		// already exist. For example, with 3 URLs and 2 files present the progress bar is
    		// shown and the pager is hidden.
    		int count = 0;
    		int totalExistingScreenShots = 0;
    		for (String ssURL : item.getScreenShotUrls()) {
    			File candidate = new File(getScreenShotFileName(count));
    			if (candidate.exists()) {
    				totalExistingScreenShots++;
    			}
				count++;
			}
    		// Show the progress bar only while some screenshots are still missing locally
    		if (totalExistingScreenShots != item.getScreenShotUrls().size()) {
    			screenshotProgressBar.setVisibility(View.VISIBLE);
    			viewPager.setVisibility(View.GONE);
    		}
    	}
    	
		@Override
		protected Object doInBackground(final Object... params) {
	        int count = 0;
	        for (String ssURL : item.getScreenShotUrls()) {
	            // Each URL is requested even if its file already exists. The file name comes from
	            // the same index the adapter uses, so page data for URL i is read from file i.
	            appCatalogStorage.downloadViaHttp(ssURL, getScreenShotFileName(count));
	            count++;
	        }
			return null;
		}

		@Override
		protected void onPostExecute(final Object result) {
			// Triggers the listener above to rebuild the adapter from the downloaded files.
			messageBus.sendMessageAsync("net.quaritor.mobicontrol.ui.APP_CATALOG_SCREEN_SHOTS_DOWNLOADED");
			screenshotProgressBar.setVisibility(View.GONE);
			// Restores the pager under the same condition onCreateView uses to hide it.
			if (item.isMarketApp() && hasScreenShots()) {
				viewPager.setVisibility(View.VISIBLE);
			}
		}
    	
    }
    
    private class ScreenShotPagerAdapter extends PagerAdapter {
        private final List<Drawable> screenShots = new ArrayList<Drawable>();
        private final int count;

        /**
         * Loads each index's file as a drawable and skips any that are missing or undecodable. The
         * page count can therefore be lower than the URL count, and the pages close up: with 3
         * URLs and file 1 missing, there are 2 pages showing files 0 and 2.
         */
        private ScreenShotPagerAdapter(final int screenShotEntryCount) {
            logDebug("number of ss's: " + screenShotEntryCount);
            for (int i = 0; i < screenShotEntryCount; i++) {
                String pathName = getScreenShotFileName(i);
                Drawable createFromPath = Drawable.createFromPath(pathName);
                if (createFromPath != null) {
                    screenShots.add(createFromPath);
                }
            }
            count = screenShots.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            logDebug("instantiating number " + position);

            View view = inflater.inflate(R.layout.screenshot_view, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            imageView.setImageDrawable(screenShots.get(position));
            // The page view itself is returned as the key, which is why isViewFromObject compares
            // by identity and destroyItem casts the key back to a View.
            container.addView(view, 0);
            return view;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(final View arg0, final Object arg1) {
            return arg0 == arg1;
        }

        // POSITION_NONE: pages are recreated whenever the adapter is refreshed
        @Override
        public int getItemPosition(final Object object) {
            return -2;
        }
    }

}
