/*
 * Groups the category list, keyword list and breakings flag into one push configuration. The
 * fields are set only by the constructor.
 */
package it.agi.android.agiproducer.models;

import java.util.List;

public class PushConfig {
    private List<String> categories;
    private List<String> keywords;
    private Boolean breakings;

    public PushConfig(List<String> categories, List<String> keywords, Boolean breakings) {
        this.categories = categories;
        this.keywords = keywords;
        this.breakings = breakings;
    }


    public List<String> getCategories() { return categories; }
    public List<String> getKeywords() { return keywords; }
    /**
     * Unboxes the stored Boolean, so a null passed to the constructor throws NullPointerException
     * here.
     */
    public boolean getBreakings() { return breakings; }
}
