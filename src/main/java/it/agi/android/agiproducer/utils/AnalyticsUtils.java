/*
 * Logs each event to Logcat with the "Analytics" tag, joining its parts with " / ".
 */
package it.agi.android.agiproducer.utils;

import android.content.Context;
import android.util.Log;

// Analytics wrapper: no analytics service is served, the events go to the log.
public class AnalyticsUtils {

    private static final String TAG = "Analytics";

    private static AnalyticsUtils instance;

    /**
     * Creates the instance lazily on the first call; the context is not used.
     */
    public static AnalyticsUtils getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsUtils();
        }
        return instance;
    }

    public void logEvent(String category, String action) {
        Log.i(TAG, String.format("%s / %s", category, action));
    }

    public void logEvent(String category, String action, String label) {
        Log.i(TAG, String.format("%s / %s / %s", category, action, label));
    }

    public void logEvent(String category, String action, String label, Long value) {
        // A null value prints as "null".
        Log.i(TAG, String.format("%s / %s / %s / %s", category, action, label, value));
    }
}
