/*
 * Wraps the private "agiproducer" preferences file for login, the app's flags and the search
 * filters. init builds the shared instance; getInstance returns null before init. Each setter
 * writes asynchronously with apply. Each getter returns a fixed default when its key is absent.
 */
package it.agi.android.agiproducer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PrefUtil {

    private static final String PREFS_NAME = "agiproducer";

    private static PrefUtil instance;

    private SharedPreferences prefs;

    public static void init(Context context) {
        instance = new PrefUtil(context);
    }

    public static PrefUtil getInstance() {
        return instance;
    }

    private PrefUtil(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getUsername() {
        return prefs.getString("username", "");
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    /**
     * Writes both keys in one edit. Empty strings make getUsername report no user.
     */
    public void setLogin(String username, String password) {
        prefs.edit().putString("username", username).putString("password", password).apply();
    }

    public void setSender(String name) {
        prefs.edit().putString("sender", name).apply();
    }

    public boolean getPremium() {
        return prefs.getBoolean("premium", false);
    }

    public void setPremium(boolean premium) {
        prefs.edit().putBoolean("premium", premium).apply();
    }

    public boolean getTutorial() {
        // Defaults to true, so the tutorial counts as pending until it is cleared.
        return prefs.getBoolean("tutorial", true);
    }

    public void setTutorial(boolean tutorial) {
        prefs.edit().putBoolean("tutorial", tutorial).apply();
    }

    public boolean getTrial() {
        return prefs.getBoolean("trial", false);
    }

    public void setTrial(boolean trial) {
        prefs.edit().putBoolean("trial", trial).apply();
    }

    public String getSearchFromDate() {
        return prefs.getString("search_from", "");
    }

    public void setSearchFromDate(String date) {
        prefs.edit().putString("search_from", date).apply();
    }

    public String getSearchToDate() {
        return prefs.getString("search_to", "");
    }

    public void setSearchToDate(String date) {
        prefs.edit().putString("search_to", date).apply();
    }

    public Set<String> getSearchContentsList() {
        // Returns a copy, so callers may change it without touching the set held by
        // SharedPreferences.
        return new HashSet<>(prefs.getStringSet("search_contents", new HashSet<String>()));
    }

    public void setSearchContentsList(Set<String> contents) {
        prefs.edit().putStringSet("search_contents", contents).apply();
    }

    public Set<String> getSearchCategoriesList() {
        return new HashSet<>(prefs.getStringSet("search_categories", new HashSet<String>()));
    }

    public void setSearchCategoriesList(Set<String> categories) {
        prefs.edit().putStringSet("search_categories", categories).apply();
    }

    public boolean hasSearchCategory(String term) {
        return getSearchCategoriesList().contains(term);
    }

    /**
     * True when any of the four filters holds a value.
     */
    public boolean hasSearchFilters() {
        return !getSearchFromDate().equals("") || !getSearchToDate().equals("")
                || !getSearchContentsList().isEmpty() || !getSearchCategoriesList().isEmpty();
    }

    public void resetSearch() {
        // Removes the keys so each getter falls back to its empty default.
        prefs.edit().remove("search_from").remove("search_to")
                .remove("search_contents").remove("search_categories").apply();
    }
}
