/*
 * Keeps a growing list of articles fetched page by page through ApiUtil with a cursor, plus a
 * current selection for stepping through that list. load sets the cursor to "initial" and stores
 * the search parameters before fetching; loadMore reuses the cursor and parameters that load left
 * behind. select, next and prev move the selection by index within the accumulated list. hasNext
 * keeps fetching pages until an item follows the selection or a fetch returns nothing.
 * Serializable, so it can travel in an intent.
 */
package it.agi.android.agiproducer.models;

import it.agi.android.agiproducer.utils.ApiUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;

public class ArticlesManager implements Serializable{
    private List<ArticleListItem> articles;
    /**
     * Replaced after every non-empty page. A null or empty response leaves it unchanged and sets
     * hasMore false.
     */
    private String cursor;
    private boolean hasMore;
    private SearchParams params;

    /**
     * Meaningful only while selected is non-null. It starts at 0.
     */
    private int selectedIndex;
    private ArticleListItem selected;

    public ArticlesManager() {
        articles = new LinkedList<>();
        selected = null;
    }

    public List<ArticleListItem> load(SearchParams searchParams) throws IOException, JSONException {
        cursor = "initial";
        params = searchParams;

        loadPage();

        // Returns the live internal list, not a copy. load does not clear it, so earlier items
        // stay unless clear is called.
        return articles;
    }

    public void clear() {
        articles.clear();
    }

    public boolean isEmpty() {
        return articles.size() == 0;
    }

    public List<ArticleListItem> loadMore() throws IOException, JSONException {
        loadPage();

        return articles;
    }

    /**
     * Linear search by id. When no item matches, selected becomes null and selectedIndex keeps its
     * previous value.
     */
    public ArticleListItem select(String id) {
        ListIterator<ArticleListItem> itr = articles.listIterator();

        selected = null;
        while (itr.hasNext()) {
            int index = itr.nextIndex();
            ArticleListItem item = itr.next();

            if (item.getId().equals(id)) {
                selected = item;
                selectedIndex = index;
                break;
            }
        }

        return selected;
    }

    public ArticleListItem selected() {
        return selected;
    }

    public boolean hasSelected() {
        return selected != null;
    }

    /**
     * May perform network I/O through loadMore. For example, with the selection at index 19 of 20
     * items, no item follows, so pages are fetched until one does or hasMore turns false.
     */
    public boolean hasNext() throws IOException, JSONException {
        ListIterator<ArticleListItem> itr = articles.listIterator(selectedIndex + 1);

        while (!itr.hasNext() && hasMore) {
            loadMore();
        }

        return itr.hasNext();
    }

    /**
     * Expects hasNext to have returned true; otherwise itr.next throws NoSuchElementException.
     */
    public ArticleListItem next() {
        ListIterator<ArticleListItem> itr = articles.listIterator(selectedIndex + 1);

        selectedIndex = itr.nextIndex();
        selected = itr.next();

        return selected;
    }

    public boolean hasPrev() {
        ListIterator<ArticleListItem> itr = articles.listIterator(selectedIndex);

        return itr.hasPrevious();
    }

    /**
     * At index 0 there is no previous item, so the selection stays unchanged.
     */
    public ArticleListItem prev() {
        ListIterator<ArticleListItem> itr = articles.listIterator(selectedIndex);

        if (itr.hasPrevious()) {
            selectedIndex = itr.previousIndex();
            selected = itr.previous();
        }

        return selected;
    }


    /**
     * Fetches the page for the current cursor and parameters. A null or empty response ends paging
     * without touching the cursor or the list.
     */
    private void loadPage() throws IOException, JSONException {
        ArticlesResponse response = ApiUtil.getInstance().articles(cursor, params);

        if (response != null && !response.getArticles().isEmpty()) {
            cursor = response.getCursor();
            articles.addAll(response.getArticles());
            hasMore = true;
        } else {
            hasMore = false;
        }
    }
}
