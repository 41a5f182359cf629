/*
 * Shows the entries of an AppCatalogCache in a list. onAttach injects members and builds the
 * cache. onCreateView wires the list, the search box and the two tab buttons. onResume starts a
 * GetJsonAsyncTask on that cache, whose updates come back through the static singleton and
 * refreshComplete. The search text and the chosen tab are stored in the cache, and each change
 * reloads its filtered list into the adapter. Picking a row replaces the container's content with
 * a details fragment on the back stack.
 */
package net.quaritor.mobicontrol.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.ui.models.AppCatalogCache;
import net.quaritor.mobicontrol.ui.models.AppCatalogStorage;
import net.quaritor.mobicontrol.ui.models.GetJsonAsyncTask;

/**
 * The app catalog list: the applications of the catalog server, on a market and an enterprise
 * tab, filtered by the search text. Choosing one marks it viewed and opens its details.
 */
public class AppCatalogFragment extends Fragment {

    /**
     * Set in both onAttach and onResume, so it points at the last instance that was attached or
     * resumed.
     */
    private static AppCatalogFragment singleton;

    @Inject
    private AppCatalogStorage appCatalogStorage;

    @Inject
    private MessageBus messageBus;

    @Inject
    private Logger logger;

    /**
     * Holds the search filter and the tab state; a new one is built in every onAttach.
     */
    private AppCatalogCache appCatalogCache;
    /**
     * Created with the fragment, so the list can get an adapter before any data arrives. It starts
     * with an empty list.
     */
    private final EntryAdapter adapter = new EntryAdapter();
    private ProgressBar progressBar;

    /**
     * The catalog fragment shown last; the background fetch reports to it.
     */
    public static AppCatalogFragment getSingleton() {
        return singleton;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The fragment is not created by the injector, so its @Inject fields are filled here. They
        // must be set before the cache is built on the next line from messageBus.
        BaseApplication.getInjector().injectMembers(this);
        appCatalogCache = new AppCatalogCache(messageBus, activity);
        singleton = this;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.app_catalog, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.app_catalog_progress);

        final ListView list = (ListView) view.findViewById(R.id.app_catalog_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                showDetails(adapter.getItem(position));
            }
        });

        ((EditText) view.findViewById(R.id.app_catalog_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including deletions; the cache receives the whole
                // current text as the filter.
                appCatalogCache.setSearchFilter(s.toString());
                refreshList();
            }
        });
        // Each tab button knows whether it stands for the market tab.
        view.findViewById(R.id.app_catalog_tab_market).setOnClickListener(new TabListener(true));
        view.findViewById(R.id.app_catalog_tab_enterprise).setOnClickListener(new TabListener(false));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on resume, so the instance on screen receives the fetch results.
        singleton = this;
        // Without a catalog URL the agent has no catalog: the list stays empty.
        if (appCatalogStorage.getJsonAppCatUrl() != null) {
            // A new task starts on every resume, so returning to the screen fetches the catalog
            // again. The progress bar is handed to the task.
            new GetJsonAsyncTask(appCatalogStorage, appCatalogCache, progressBar).execute();
        } else {
            logger.debug("[AppCatalogFragment] no app catalog URL configured");
        }
    }

    /**
     * Called from the fetching thread when the list or an icon has arrived: shows the cache again
     * on the UI thread.
     */
    public void refreshComplete() {
        final FragmentActivity activity = getActivity();
        // getActivity is null once the fragment is detached; the update is then dropped instead of
        // touching views.
        if (activity != null) {
            // Adapter changes must happen on the UI thread, so the refresh is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });
        }
    }

    private void refreshList() {
        adapter.setEntries(appCatalogCache.getFilteredList());
    }

    private void showDetails(final AppCatalogEntry entry) {
        appCatalogStorage.removeNewStatus(entry);
        final AppCatalogDetailsFragment details = new AppCatalogDetailsFragment();
        details.setItem(entry);
        // Replaces whatever fragment sits in this fragment's parent container, found through the
        // parent view's id, so getView must be non-null here. addToBackStack(null) lets Back
        // return to the list.
        getFragmentManager().beginTransaction()
                .replace(((ViewGroup) getView().getParent()).getId(), details)
                .addToBackStack(null)
                .commit();
    }

    private final class TabListener implements View.OnClickListener {
        private final boolean market;

        TabListener(final boolean market) {
            this.market = market;
        }

        @Override
        public void onClick(final View v) {
            // switchTab toggles the tab, so the click only acts when the clicked tab differs from
            // the current one. Without this check, a click on the active tab would flip to the
            // other tab.
            if (appCatalogCache.isMarketTab() != market) {
                appCatalogCache.switchTab();
                refreshList();
            }
        }
    }

    private final class EntryAdapter extends BaseAdapter {
        private List<AppCatalogEntry> entries = new ArrayList<AppCatalogEntry>();

        void setEntries(final List<AppCatalogEntry> entries) {
            // The given list is kept as is, not copied. notifyDataSetChanged makes the ListView
            // redraw its rows.
            this.entries = entries;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public AppCatalogEntry getItem(final int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The row position serves as the id, so ids shift whenever the filter changes the
            // list.
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // convertView is ignored, and the entry inflates a fresh row each time.
            return entries.get(position).inflate(LayoutInflater.from(parent.getContext()));
        }
    }
}
