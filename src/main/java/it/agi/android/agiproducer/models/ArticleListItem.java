/*
 * Summary of an article for list rows, parsed from a JSON object in which every key is required.
 * Any missing key makes the constructor throw JSONException. Title and content are decoded from
 * HTML to plain text, and ref is the first element of the "ref" array. The date getters parse
 * pubdate as ISO 8601 without milliseconds on each call. Serializable, so it can be placed in an
 * Intent extra.
 */
package it.agi.android.agiproducer.models;

import android.os.Build;
import android.text.Html;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListItem implements Serializable {
    /**
     * Values expected in "content_type". Within this class only TYPE_TEXT is compared, in
     * hasMedia.
     */
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_IMAGES = "images";
    public static final String TYPE_VIDEOS = "videos";
    public static final String TYPE_RICH = "rich";

    private String id;
    private String ref;
    private String network;
    private String category;
    private String pubdate;
    private String title;
    private String content;
    private String contentType;

    public ArticleListItem(JSONObject articleItemJSON) throws JSONException {
        id = articleItemJSON.getString("id");
        // The "ref" array must contain at least one element; otherwise getString(0) throws
        // JSONException.
        ref = articleItemJSON.getJSONArray("ref").getString(0);
        network = articleItemJSON.getString("network_term");
        category = articleItemJSON.getString("primary_category");
        pubdate = articleItemJSON.getString("pubdate");
        title = decodeString(articleItemJSON.getString("title"));
        content = decodeString(articleItemJSON.getString("content"));
        contentType = articleItemJSON.getString("content_type");
    }

    public String getId() {
        return id;
    }

    public String getRef() {
        return ref;
    }

    public String getNetwork() {
        return network;
    }

    public String getCategory() {
        return category;
    }

    public String getPubdate() {
        return pubdate;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDisplayableTime() {
        DateTime dt = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(pubdate);
        return dt.toString("HH:mm");
    }

    public String getDisplayableDate() {
        DateTime dt = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(pubdate);
        return dt.toString("dd MMM");
    }

    public String getNumericDate() {
        DateTime dt = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(pubdate);
        return dt.toString("dd/MM/yyy");
    }

    /**
     * Same parse as the other date getters, but prints only day and month, for example "07/03".
     */
    public String getNumericDateNoYear() {
        DateTime dt = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(pubdate);
        return dt.toString("dd/MM");
    }

    /**
     * Every content type other than "text" counts as having media, including values outside the
     * four constants. contentType is never null because it comes from getString.
     */
    public boolean hasMedia() {
        return !this.contentType.equals(ArticleListItem.TYPE_TEXT);
    }

    @Override
    public String toString() {
        return String.format("id: %s\npubdate: %s\ntitle: %s\ncontentType: %s", id, pubdate, title, contentType);
    }

    private String decodeString(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(html).toString();
        }
    }
}
