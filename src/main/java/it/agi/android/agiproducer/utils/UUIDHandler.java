/*
 * Keeps one random identifier per installation: the first call generates a UUID and stores it in
 * private shared preferences, and later calls read the stored value back.
 */
package it.agi.android.agiproducer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UUIDHandler {

    private static final String PREFS_NAME = "agiproducer_device";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Synchronized so two concurrent first calls cannot each generate and store a different id.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }

        return deviceId;
    }
}
