/*
 * Stand-in for the Firestore client (com.google.firebase:firebase-firestore), which no registry
 * here serves, and for its server: an in-memory document store with the collections, documents,
 * queries and snapshot listeners that the app uses. Tasks complete at once; their listeners and
 * snapshot events run on the main thread, as the real client's do.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    /** Document path (collection path, "/", id) to the document's fields. */
    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    final List<Query.Watch> watches = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FirebaseFirestore getInstance() {
        return FirebaseApp.getInstance().get(FirebaseFirestore.class, FirebaseFirestore::new);
    }

    public CollectionReference collection(String collectionPath) {
        // No path check here; the real client throws for a path with an even number of segments.
        return new CollectionReference(this, collectionPath);
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : new LinkedHashMap<>(data);
    }

    /** The documents directly under a collection, as path to fields. */
    synchronized Map<String, Map<String, Object>> readCollection(String collectionPath) {
        // Results keep insertion order here; the real client orders query results by document id.
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String path = entry.getKey();
            int slash = path.lastIndexOf('/');
            if (path.substring(0, slash).equals(collectionPath)) {
                result.put(path, new LinkedHashMap<>(entry.getValue()));
            }
        }
        return result;
    }

    /** Writes (data not null) or deletes a document, then tells the snapshot listeners. */
    void write(String path, Map<String, Object> data) {
        store(path, data);
        notifyWatches();
    }

    synchronized void store(String path, Map<String, Object> data) {
        if (data == null) {
            documents.remove(path);
        } else {
            documents.put(path, data);
        }
    }

    void notifyWatches() {
        for (Query.Watch watch : new ArrayList<>(watches)) {
            watch.refresh();
        }
    }

    void onMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
