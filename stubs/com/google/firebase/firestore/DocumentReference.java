/* Stand-in for Firestore's DocumentReference: see FirebaseFirestore in this folder. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(getId(), firestore.read(path)));
    }

    public Task<Void> set(Map<String, Object> data) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            fields.put(entry.getKey(), FieldValue.apply(entry.getValue(), null));
        }
        firestore.write(path, fields);
        return Tasks.forResult(null);
    }

    /** Changes one field of a document that exists; fails on one that does not. */
    public Task<Void> update(String field, Object value) {
        synchronized (firestore) {
            Map<String, Object> fields = firestore.read(path);
            if (fields == null) {
                return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
            }
            // A dotted field name is one top-level key here, where the real update reaches into
            // nested maps.
            fields.put(field, FieldValue.apply(value, fields.get(field)));
            firestore.store(path, fields);
        }
        firestore.notifyWatches();
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.write(path, null);
        return Tasks.forResult(null);
    }
}
