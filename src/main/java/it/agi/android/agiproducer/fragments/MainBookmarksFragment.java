/*
 * Shows a paged list of bookmarked articles and opens the tapped one in ArticleActivity. Each
 * resume clears the adapter, resets the endless-scroll listener and starts a FetchArticlesTask for
 * page 1 with the loading indicator shown; that task calls ArticlesManager.load with the
 * activity's search parameters. Later scroll-driven tasks call loadMore on the same manager. The
 * manager keeps every fetched item, so each finished task hands the whole accumulated list to
 * whichever adapter the premium preference selected. The parent MainActivity supplies the search
 * parameters and the loading indicator.
 */
package it.agi.android.agiproducer.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.agi.android.agiproducer.ArticleActivity;
import it.agi.android.agiproducer.MainActivity;
import it.agi.android.agiproducer.R;
import it.agi.android.agiproducer.adapters.ArticlesAdapterSideA;
import it.agi.android.agiproducer.adapters.ArticlesAdapterSideB;
import it.agi.android.agiproducer.listeners.EndlessRecyclerViewScrollListener;
import it.agi.android.agiproducer.models.ArticleListItem;
import it.agi.android.agiproducer.models.ArticlesManager;
import it.agi.android.agiproducer.models.SearchParams;
import it.agi.android.agiproducer.utils.PrefUtil;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class MainBookmarksFragment extends Fragment implements
        ArticlesAdapterSideA.ArticlesAdapterOnClickHandler, ArticlesAdapterSideB.ArticlesAdapterOnClickHandler {

    private ArticlesAdapterSideA articlesAdapterSideA;
    private ArticlesAdapterSideB articlesAdapterSideB;
    private ArticlesManager articlesManager;
    private EndlessRecyclerViewScrollListener scrollListener;

    /**
     * Set by newInstance and again in onCreate from getActivity(), so a fragment the system
     * recreates through the empty constructor still has its activity before the views are built.
     */
    private MainActivity parent;

    public MainBookmarksFragment() {
        // Required empty public constructor
    }

    public static MainBookmarksFragment newInstance(Context context) {
        MainBookmarksFragment fragment = new MainBookmarksFragment();
        fragment.parent = (MainActivity) context;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parent = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_bookmarks, container, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);

        RecyclerView recyclerViewArticles = (RecyclerView) view.findViewById(R.id.fragment_bookmarks_recyclerview);
        recyclerViewArticles.setLayoutManager(layoutManager);

        recyclerViewArticles.setHasFixedSize(true);

        articlesManager = new ArticlesManager();

        // Only one of the two adapters is ever created. loadArticlesData and setArticlesData treat
        // a null side-A field as meaning side B is in use.
        if (!PrefUtil.getInstance().getPremium()) {
            articlesAdapterSideA = new ArticlesAdapterSideA(this.parent, this);
            recyclerViewArticles.setAdapter(articlesAdapterSideA);
        } else {
            articlesAdapterSideB = new ArticlesAdapterSideB(this.parent, this);
            recyclerViewArticles.setAdapter(articlesAdapterSideB);
        }

        // The page number is only logged by the task. The no-argument constructor leaves
        // showLoading false, so the next page comes from the manager's stored cursor through
        // loadMore.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                new FetchArticlesTask().execute(page);
            }
        };

        recyclerViewArticles.addOnScrollListener(scrollListener);

        return view;
    }
    @Override
    public void onArticleClick(ArticleListItem articleListItem) {
        // The intent is started only when the clicked id is found in the manager's accumulated
        // list. The manager travels in the extras with that item selected, and the bookmarked flag
        // is set to true.
        articlesManager.select(articleListItem.getId());

        if (articlesManager.hasSelected()) {
            Intent intent = new Intent(this.parent, ArticleActivity.class);
            intent.putExtra(ArticleActivity.ARG_ARTICLE_ITEM, articleListItem);
            intent.putExtra(ArticleActivity.ARG_ARTICLE_MANAGER, articlesManager);
            intent.putExtra(ArticleActivity.ARG_ARTICLE_BOOKMAKED, true);
            startActivity(intent);
        }
    }

    /**
     * Order matters: reset the adapter, then reset the scroll listener so its page count starts
     * over, then fetch page 1 with loading shown. This is called from onResume and relies on
     * onCreateView having already created an adapter and scrollListener.
     */
    public void loadArticlesData() {
        if (articlesAdapterSideA != null) {
            articlesAdapterSideA.resetData();
        } else {
            articlesAdapterSideB.resetData();
        }
        scrollListener.resetState();

        new FetchArticlesTask(true).execute(1);
    }

    /**
     * Receives the full list the manager holds, not just the newest page.
     */
    private void setArticlesData(List<ArticleListItem> items) {
        if (articlesAdapterSideA != null) {
            articlesAdapterSideA.setArticlesData(items);
        } else {
            articlesAdapterSideB.setArticlesData(items);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        loadArticlesData();
    }

    /**
     * showLoading also picks the fetch mode. True means a fresh load from the "initial" cursor
     * with the current search parameters; false means the next page.
     */
    public class FetchArticlesTask extends AsyncTask<Integer, Void, List<ArticleListItem>> {
        private boolean showLoading;

        public FetchArticlesTask() {
            this(false);
        }

        public FetchArticlesTask(boolean doLoading) {
            this.showLoading = doLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (showLoading) {
                parent.showLoading(true);
            }
        }

        @Override
        protected List<ArticleListItem> doInBackground(Integer... params) {
            List<ArticleListItem> results = null;

            try {
                // The search parameters are read on the background thread on every run, but only
                // the load path uses them.
                SearchParams searchParams = parent.getSearchParams(true);

                Log.i("BOOKMARKS FRAGMENT", "loading page: " + params[0]);

                long startTime = System.currentTimeMillis();
                if (showLoading) {
                    results = articlesManager.load(searchParams);
                } else {
                    results = articlesManager.loadMore();
                }
                long endTime =  System.currentTimeMillis();

                Log.i("BOOKMARKS FRAGMENT", "loaded in " + (endTime - startTime) + "ms");
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return results;
        }

        @Override
        protected void onPostExecute(List<ArticleListItem> articleListItems) {
            if (articleListItems != null) {
                setArticlesData(articleListItems);
            }

            // Hides the indicator after every task, including load-more tasks that never showed it
            // and fetches that failed.
            parent.showLoading(false);
        }
    }
}
