/*
 * Pairs one page of article list items with the cursor for requesting the following page.
 * ArticlesManager reads both after each fetch.
 */
package it.agi.android.agiproducer.models;

import java.util.List;

public class ArticlesResponse {
    private List<ArticleListItem> articles;
    private String cursor;

    public ArticlesResponse(List<ArticleListItem> articles, String cursor) {
        this.articles = articles;
        this.cursor = cursor;
    }

    public List<ArticleListItem> getArticles() { return articles; }
    public String getCursor() { return cursor; }
}
