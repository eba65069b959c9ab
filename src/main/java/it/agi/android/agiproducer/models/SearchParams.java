/*
 * Holds a search text and a bookmarks flag, and builds the URL query suffix for a search. It also
 * adds the date range, content types and categories stored in PrefUtil.
 */
package it.agi.android.agiproducer.models;

import android.text.TextUtils;

import it.agi.android.agiproducer.utils.PrefUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchParams implements Serializable {
    private String query;
    private boolean bookmarks;

    public SearchParams(String query, boolean bookmarks) {
        this.query = query;
        this.bookmarks = bookmarks;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Returns an '&'-prefixed list of parameters, or an empty string when nothing is set. For
     * example, the query "a b" with bookmarks gives "&q=a+b&bookmarks=true".
     */
    public String getQueryParams() throws UnsupportedEncodingException {
        StringBuilder params = new StringBuilder();
        PrefUtil prefs = PrefUtil.getInstance();

        if (query != null && !query.isEmpty()) {
            params.append("&q=").append(URLEncoder.encode(query, "UTF-8"));
        }
        if (bookmarks) {
            params.append("&bookmarks=true");
        }
        // The stored dates are appended exactly as saved.
        if (!prefs.getSearchFromDate().equals("")) {
            params.append("&from=").append(prefs.getSearchFromDate());
        }
        if (!prefs.getSearchToDate().equals("")) {
            params.append("&to=").append(prefs.getSearchToDate());
        }

        List<String> contents = new ArrayList<>(prefs.getSearchContentsList());
        if (!contents.isEmpty()) {
            // Sorting makes the same set give the same string, whatever order the HashSet iterates
            // in.
            Collections.sort(contents);
            params.append("&content_types=").append(TextUtils.join(",", contents));
        }

        List<String> categories = new ArrayList<>(prefs.getSearchCategoriesList());
        if (!categories.isEmpty()) {
            Collections.sort(categories);
            // The whole comma-joined list is encoded, so a comma is sent as %2C.
            params.append("&categories=").append(URLEncoder.encode(TextUtils.join(",", categories), "UTF-8"));
        }

        return params.toString();
    }
}
