/*
 * Holds one full article parsed from a JSON object, with title and content decoded from HTML to
 * plain text. Categories, videos and photos are kept as string lists, and the timestamps as raw
 * ISO strings. Only "id" is required; the other fields fall back to empty strings, empty lists or
 * false when missing. The date getters parse publishedAt again on each call. Serializable, so it
 * can be passed between components.
 */
package it.agi.android.agiproducer.models;

import android.os.Build;
import android.text.Html;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article implements Serializable {

    private String id;
    private String title;
    private String content;
    private String network;
    private ArrayList<String> categories;
    private String tags;
    private ArrayList<String> videos;
    private ArrayList<String> photos;
    private boolean bookmarked;
    private String createdAt;
    private String updatedAt;
    private String publishedAt;

    public Article(JSONObject articleJSON) throws JSONException {
        // Logs the complete incoming JSON for each article built.
        Log.i("ARTICLE", articleJSON.toString());

        id          = articleJSON.getString("id");
        title       = decodeString( articleJSON.optString("title", "") );
        content     = decodeString( articleJSON.optString("content", "") );
        network     = articleJSON.optString("network_term", "");
        categories  = buildArray(articleJSON.optJSONArray("categories"));
        tags        = articleJSON.optString("tags", "");
        videos      = buildArray(articleJSON.optJSONArray("videos"));
        photos      = buildArray(articleJSON.optJSONArray("photos"));
        // The bookmark state comes from the "favorite" key.
        bookmarked  = articleJSON.optBoolean("favorite", false);
        createdAt   = articleJSON.optString("created_at", "");
        updatedAt   = articleJSON.optString("updated_at", "");
        publishedAt = articleJSON.optString("published_at", "");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getNetwork() {
        return network;
    }

    public String getContent() {
        return content;
    }

    public ArrayList<String> getCategories() {
        return categories;
    }

    public String getTags() {
        return tags;
    }

    public ArrayList<String> getVideos() {
        return videos;
    }

    public ArrayList<String> getPhotos() {
        return photos;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    /**
     * True when there is at least one photo or video. buildArray never returns null, so both lists
     * can be sized safely.
     */
    public boolean hasMedia() {
        return (this.photos.size() > 0 || this.videos.size() > 0);
    }

    /**
     * Parses publishedAt as ISO 8601 without milliseconds and formats it as 24-hour hours and
     * minutes. An empty publishedAt, which is the default, makes Joda's parser throw
     * IllegalArgumentException.
     */
    public String getDisplayableTime() {
        DateTime dt = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(publishedAt);
        return dt.toString("HH:mm");
    }

    /**
     * Formats the day number with the short month name, using the default locale.
     */
    public String getDisplayableDate() {
        DateTime dt = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(publishedAt);
        return dt.toString("dd MMM");
    }

    public String getNumericDate() {
        DateTime dt = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(publishedAt);
        return dt.toString("dd/MM/yyy");
    }

    @Override
    public String toString() {
        return String.format(
                "id: %s\ntitle: %s\ncontent: %s\ncategories: %s\ntags: %s\nvideos: %s\nphotos: %s\ncreatedAt: %s\nupdatedAt: %s\npublishedAt: %s\n",
                id, title, content, categories.toString(), tags, videos.toString(), photos.toString(), createdAt, updatedAt, publishedAt
        );
    }

    /**
     * A null array yields an empty list. If a JSONException occurs mid-loop, it is printed and the
     * elements read so far are kept.
     */
    private ArrayList<String> buildArray(JSONArray array) {
        ArrayList<String> data = new ArrayList<>();

        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    data.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Turns HTML markup and entities into plain text. API 24 and later use the flag-taking
     * overload; older versions fall back to the one-argument form.
     */
    private String decodeString(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(html).toString();
        }
    }
}
