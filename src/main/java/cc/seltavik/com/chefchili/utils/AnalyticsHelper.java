/*
 * Sends named events to Firebase Analytics; getInstance builds a new helper on each call.
 */
package cc.seltavik.com.chefchili.utils;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {
    private final FirebaseAnalytics analytics;

    private AnalyticsHelper(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static AnalyticsHelper getInstance(Context context) {
        return new AnalyticsHelper(context);
    }

    /** Event names take letters, digits and underscores only, so spaces become underscores. */
    public void logEvent(String event) {
        // Example: " add recipe! " is trimmed to "add recipe!" and each run of other characters
        // becomes one underscore, giving "add_recipe_".
        analytics.logEvent(event.trim().replaceAll("[^A-Za-z0-9_]+", "_"), null);
    }
}
