/*
 * Shows a paged list of articles in a RecyclerView, fetched off the main thread by
 * FetchArticlesTask through an ArticlesManager. The premium flag picks either the SideA or the
 * SideB adapter when the view is created; only one of the two fields is set, and every adapter
 * call branches on which one is non-null. A full reload, run from onResume or a swipe, clears the
 * manager, the adapter and the scroll state, then fetches the first page with the loading
 * indicator shown. Scrolling near the end fetches more without it. onPause cancels the pending
 * task and the refresh-hint timer. onResume instead opens an article when the activity was
 * launched with an article id extra.
 */
package it.agi.android.agiproducer.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.agi.android.agiproducer.ArticleActivity;
import it.agi.android.agiproducer.MainActivity;
import it.agi.android.agiproducer.R;
import it.agi.android.agiproducer.adapters.ArticlesAdapterSideA;
import it.agi.android.agiproducer.adapters.ArticlesAdapterSideB;
import it.agi.android.agiproducer.dialogs.DialogErrorFragment;
import it.agi.android.agiproducer.listeners.EndlessRecyclerViewScrollListener;
import it.agi.android.agiproducer.models.ArticleListItem;
import it.agi.android.agiproducer.models.ArticlesManager;
import it.agi.android.agiproducer.models.SearchParams;
import it.agi.android.agiproducer.utils.AnalyticsUtils;
import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.PrefUtil;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class MainArticlesFragment extends Fragment implements ArticlesAdapterSideA.ArticlesAdapterOnClickHandler,
                                                              ArticlesAdapterSideB.ArticlesAdapterOnClickHandler {

    private MainActivity parent;
    private RecyclerView recyclerView;
    private ArticlesAdapterSideA articlesAdapterSideA;
    private ArticlesAdapterSideB articlesAdapterSideB;
    private ArticlesManager articlesManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Only the most recently started task is kept, and onPause cancels that one.
     */
    private AsyncTask<Integer, Void, List<ArticleListItem>> fetchArticlesTask;

    /**
     * A hint made visible by refreshHintRunnable a set time after each full reload; each fetch
     * hides it again in onPreExecute.
     */
    TextView refreshHintTextView;
    private Handler refreshHintHandler;
    private Runnable refreshHintRunnable;

    public static MainArticlesFragment newInstance(MainActivity activity) {
        MainArticlesFragment fragment = new MainArticlesFragment();
        fragment.parent = activity;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parent = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_main_articles, container, false);

        // Get a reference to the RecyclerView in the fragment
        LinearLayoutManager layoutManager = new LinearLayoutManager(inflatedView.getContext(), LinearLayoutManager.VERTICAL,false);
        recyclerView = (RecyclerView)inflatedView.findViewById(R.id.fragment_articles_recyclerview);
        swipeRefreshLayout = (SwipeRefreshLayout)inflatedView.findViewById(R.id.swiperefresh);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        articlesManager = new ArticlesManager();

        // The adapter is chosen once per view creation, so a later change to the premium flag
        // shows up only when the view is rebuilt.
        if (!PrefUtil.getInstance().getPremium()) {
            articlesAdapterSideA = new ArticlesAdapterSideA(parent, this);
            recyclerView.setAdapter(articlesAdapterSideA);
        }
        else {
            articlesAdapterSideB = new ArticlesAdapterSideB(parent, this);
            recyclerView.setAdapter(articlesAdapterSideB);
        }

        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            // The page number reaches doInBackground only for logging. A task made with this
            // constructor has showLoading false and calls articlesManager.loadMore(), which
            // continues from the manager's own state.
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                fetchArticlesTask = new FetchArticlesTask().execute(page);
            }
        };
        // Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(scrollListener);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadArticlesData();
            }
        });

        refreshHintTextView = inflatedView.findViewById(R.id.refresh_hint);
        refreshHintHandler = new Handler();

        AnalyticsUtils.getInstance(getContext()).logEvent("Take", "Index");
        return inflatedView;
    }

    /**
     * The article is selected in the manager first; ArticleActivity starts only if hasSelected
     * then reports a selection, and it receives both the item and the whole manager.
     */
    @Override
    public void onArticleClick(ArticleListItem articleListItem) {

        articlesManager.select(articleListItem.getId());
        AnalyticsUtils.getInstance(getContext()).logEvent("Take", "Show", articleListItem.getId());

        if (articlesManager.hasSelected()) {

            Intent intentToStartArticleDetailActivity = new Intent(parent, ArticleActivity.class);
            intentToStartArticleDetailActivity.putExtra(ArticleActivity.ARG_ARTICLE_ITEM, articleListItem);
            intentToStartArticleDetailActivity.putExtra(ArticleActivity.ARG_ARTICLE_MANAGER, articlesManager);
            startActivity(intentToStartArticleDetailActivity);
        }
    }

    /**
     * Clearing the manager and adapter and resetting the scroll listener together restarts paging
     * from the beginning; otherwise old items and page counts would mix with the new results.
     */
    public void loadArticlesData() {
        articlesManager.clear();
        if (articlesAdapterSideA != null) {
            articlesAdapterSideA.resetData();
        }
        else {
            articlesAdapterSideB.resetData();
        }
        scrollListener.resetState();

        // Removes any hint timer still pending, so only one is ever queued.
        if (refreshHintRunnable != null) {
            refreshHintHandler.removeCallbacks(refreshHintRunnable);
        }

        refreshHintRunnable = new Runnable() {
            @Override
            public void run() {
                refreshHintTextView.setVisibility(View.VISIBLE);
            }
        };

        // 50000 ms, so the hint appears 50 seconds after this reload if no new fetch hides it
        // first.
        refreshHintHandler.postDelayed(refreshHintRunnable, 50000);

        // showLoading true makes the task call articlesManager.load with the parent's search
        // params and show the loading indicator.
        fetchArticlesTask = new FetchArticlesTask(true).execute(1);
    }

    private void setArticlesData(List<ArticleListItem> articleListItems) {
        if (articlesAdapterSideA != null) {
            articlesAdapterSideA.setArticlesData(articleListItems);
        }
        else {
            articlesAdapterSideB.setArticlesData(articleListItems);
        }
    }

    /**
     * showLoading selects both the indicator and the fetch: true does a fresh load with search
     * params, false appends with loadMore.
     */
    public class FetchArticlesTask extends AsyncTask<Integer, Void, List<ArticleListItem>> {
        private boolean showLoading;

        public FetchArticlesTask() {
            this(false);
        }

        public FetchArticlesTask(boolean showLoading) {
            this.showLoading = showLoading;
        }

        /**
         * The swipe spinner is stopped straight away because this task uses the parent's loading
         * view instead; the refresh hint is hidden.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(false);
            refreshHintTextView.setVisibility(View.GONE);
            if (showLoading) parent.showLoading(true);
        }

        @Override
        protected List<ArticleListItem> doInBackground(Integer... params) {
            // Stays null if loading throws, and onPostExecute then leaves the adapter untouched.
            List<ArticleListItem> articleListItems = null;

            try {
                // Search params are read from the parent on the background thread, when the fetch
                // runs.
                SearchParams searchParams = parent.getSearchParams();
                Log.i("ARTICLES FRAGMENT", "loading page: " + params[0]);
                long startMillis = System.currentTimeMillis();
                articleListItems = showLoading ? articlesManager.load(searchParams) : articlesManager.loadMore();
                long finishedMillis = System.currentTimeMillis();
                Log.i("ARTICLES FRAGMENT", "loaded in " + (finishedMillis - startMillis) + "ms");
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return articleListItems;
        }

        /**
         * Connectivity is checked after the fetch: offline shows the no-connection popup, online
         * hides it. The loading view is hidden either way, even for load-more tasks that never
         * showed it.
         */
        @Override
        protected void onPostExecute(List<ArticleListItem> articleListItems) {

            Boolean isOnline = ApiUtil.getInstance().isOnline(getContext());

            if (isOnline){
                parent.hideNoConnectionPopup();

                if (articleListItems != null) {
                    setArticlesData(articleListItems);
                    // An empty list shows the no-results error for load-more fetches as well as
                    // for fresh loads.
                    if (articleListItems.size() == 0) {
                        DialogErrorFragment dialogErrorFragment = DialogErrorFragment.newInstance(getString(R.string.error_title), getString(R.string.error_search_no_result));
                        dialogErrorFragment.show(getFragmentManager(), "DialogErrorFragment");
                    }
                }
                parent.showLoading(false);
            }
            else {
                parent.showNoConnectionPopup();
                parent.showLoading(false);
            }
        }

        /**
         * Runs in place of onPostExecute once cancelled, so the loading view is hidden here, but
         * only if this task showed it.
         */
        @Override
        protected void onCancelled() {
            if (showLoading) parent.showLoading(false);
        }
    }


    /**
     * Each resume reloads the list from the start unless a notification article was opened
     * instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!checkNotificationIntent()) {
            loadArticlesData();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume loads the list again
        if (fetchArticlesTask != null) {
            // Passing false lets a running doInBackground finish; the result is then routed to
            // onCancelled rather than into the adapter.
            fetchArticlesTask.cancel(false);
        }
        if (refreshHintRunnable != null) {
            refreshHintHandler.removeCallbacks(refreshHintRunnable);
        }
    }

    // Push Notification
    private boolean checkNotificationIntent() {

        // The article id extra is removed after it is forwarded, so the next onResume, for example
        // on returning from ArticleActivity, loads the list normally.
        boolean hasNotification = false;

        if (parent.getIntent().hasExtra(ArticleActivity.ARG_ARTICLE_ID)) {
            Intent intentToStartArticleDetailActivity = new Intent(parent, ArticleActivity.class);
            intentToStartArticleDetailActivity.putExtra(ArticleActivity.ARG_ARTICLE_ID, parent.getIntent().getStringExtra(ArticleActivity.ARG_ARTICLE_ID));
            parent.getIntent().removeExtra(ArticleActivity.ARG_ARTICLE_ID);
            startActivity(intentToStartArticleDetailActivity);
            hasNotification = true;

        }
        return hasNotification;
    }

}
