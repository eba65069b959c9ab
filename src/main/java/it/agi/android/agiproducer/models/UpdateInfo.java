/*
 * Parses an update-check JSON object. A missing key gives false, or an empty string for url.
 */
package it.agi.android.agiproducer.models;

import org.json.JSONObject;

public class UpdateInfo {
    private boolean upToDate;
    private boolean required;
    private String url;

    public UpdateInfo(JSONObject json) {
        upToDate = json.optBoolean("upToDate");
        required = json.optBoolean("required");
        url = json.optString("url");
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    public boolean isRequired() {
        return required;
    }

    public String getUrl() {
        return url;
    }
}
