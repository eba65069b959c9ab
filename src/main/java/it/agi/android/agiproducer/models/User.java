/*
 * Parses a user JSON object into a name and two flags. A missing key gives an empty name or false.
 */
package it.agi.android.agiproducer.models;

import org.json.JSONObject;

public class User {
    private String name;
    private boolean readOnly;
    private boolean producerFree;

    public User(JSONObject json) {
        name = json.optString("name");
        readOnly = json.optBoolean("readOnly");
        producerFree = json.optBoolean("producerFree");
    }

    public String getName() {
        return name;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isProducerFree() {
        return producerFree;
    }
}
