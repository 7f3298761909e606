/*
 * Plain stand-in for Firebase Analytics (analytics is not rebuilt here): it records the names of
 * the events the app logs, and getLoggedEvents lets a check read them.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private final List<String> events = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return FirebaseApp.getInstance().get(FirebaseAnalytics.class, FirebaseAnalytics::new);
    }

    /**
     * Keeps only the name; the real client also sends the params.
     */
    public synchronized void logEvent(String name, Bundle params) {
        events.add(name);
    }

    public synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
