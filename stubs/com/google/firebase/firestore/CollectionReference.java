/* Stand-in for Firestore's CollectionReference: see FirebaseFirestore in this folder. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document() {
        // Keys here are 20 hex characters, unlike Firestore's 20-character alphanumeric auto-IDs.
        return document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
    }

    public DocumentReference document(String documentId) {
        return new DocumentReference(firestore, collectionPath + "/" + documentId);
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference reference = document();
        reference.set(data);
        return Tasks.forResult(reference);
    }
}
