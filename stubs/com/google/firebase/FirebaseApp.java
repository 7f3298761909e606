/*
 * Stand-in for the Firebase app object (com.google.firebase:firebase-common), which no registry
 * here serves. initializeApp starts a new app, and with it new, empty backend stand-ins (the
 * Firestore, Storage, sign-in, messaging and analytics replacements in stubs/), which the app's
 * process keeps until the next initializeApp.
 */
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;
    private final Map<Class<?>, Object> components = new HashMap<>();

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Each call replaces the app, unlike the real one, which returns the default app once it
     * exists.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context);
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    /** The app's one instance of a backend component, made on first use. */
    public synchronized <T> T get(Class<T> type, Supplier<T> factory) {
        return type.cast(components.computeIfAbsent(type, t -> factory.get()));
    }
}
