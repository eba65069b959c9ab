/*
 * A category parsed from JSON, carrying push and search flags and ordered by its push
 * configuration order. Selection is not stored in the object: setSelected and isSelected read and
 * write the set of search category terms kept in PrefUtil, keyed by this category's term. The copy
 * constructor duplicates all seven fields.
 */
package it.agi.android.agiproducer.models;

import androidx.annotation.NonNull;

import it.agi.android.agiproducer.utils.PrefUtil;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Comparable<Category> {
    private String name;
    private String term;
    private String parentTerm;
    private int order;
    private boolean checkbox;
    private boolean push;
    private boolean searchEnabled;

    public Category(JSONObject jsonCategory) throws JSONException {
        name = jsonCategory.getString("name");
        term = jsonCategory.getString("term");
        parentTerm = jsonCategory.getString("parentTerm");
        // Order and the three flags are optional and default to 0 and false. name, term and
        // parentTerm are required.
        order = jsonCategory.optInt("pushConfOrder", 0);
        checkbox = jsonCategory.optBoolean("pushSCEnabled", false);
        push = jsonCategory.optBoolean("pushConfEnabled", false);
        searchEnabled = jsonCategory.optBoolean("agiMobileSearchEnabled", false);
    }

    public Category(Category aCategory) {
        name = aCategory.getName();
        term = aCategory.getTerm();
        parentTerm = aCategory.getParentTerm();
        order = aCategory.getOrder();
        checkbox = aCategory.isCheckbox();
        push = aCategory.isPush();
        searchEnabled = aCategory.isSearchEnabled();
    }

    public boolean isSearchEnabled() { return searchEnabled; }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getTerm() {
        return term;
    }

    public String getParentTerm() {
        return parentTerm;
    }

    public int getOrder() {
        return order;
    }

    public boolean isCheckbox() {
        return checkbox;
    }

    public boolean isPush() {
        return push;
    }

    /**
     * Splits the term on "/" and accepts 3 or 4 parts. For example, "a/b/c" gives 3 parts and is
     * accepted, and "/a/b" gives "", "a", "b", which is also accepted. "a/b" and "a/b/c/d/e" are
     * rejected.
     */
    public boolean isDisplayable() {
        String[] termParts = term.split("/");
        return (termParts.length > 2 && termParts.length < 5);
    }

    public void setSelected(boolean selected) {
        // Adds or removes this term in the stored set, then writes the whole set back to
        // preferences.
        Set<String> categories = PrefUtil.getInstance().getSearchCategoriesList();
        if (selected) {
            if (!categories.contains(term)) {
                categories.add(term);
            }
        } else {
            categories.remove(term);
        }
        PrefUtil.getInstance().setSearchCategoriesList(categories);
    }

    public boolean isSelected() {
        return PrefUtil.getInstance().hasSearchCategory(term);
    }

    @Override
    public String toString() {
        return String.format("name: %s - term: %s - parentTerm: %s - order: %s", name, term, parentTerm, order);
    }

    @Override
    public int compareTo(@NonNull Category category) {
        // Sorts ascending by order; for example, orders 2 and 5 give -3. Equal orders compare as 0
        // even when the terms differ.
        return this.order - category.getOrder();
    }
}
