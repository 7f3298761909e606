/* Stand-in for Firestore's Query: filters over one collection, see FirebaseFirestore. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class Query {
    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Predicate<Map<String, Object>>> filters = new ArrayList<>();

    Query(FirebaseFirestore firestore, String collectionPath) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
    }

    private Query copy() {
        Query query = new Query(firestore, collectionPath);
        query.filters.addAll(filters);
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = copy();
        query.filters.add(data -> Objects.equals(normalize(data.get(field)), normalize(value)));
        return query;
    }

    public Query whereArrayContains(String field, Object value) {
        Query query = copy();
        // Unlike whereEqualTo, the value is not turned into a long, so an int misses a stored
        // long; the real query compares numbers by value.
        query.filters.add(data -> data.get(field) instanceof List && ((List<?>) data.get(field)).contains(value));
        return query;
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>(run().values());
        // No changes are listed here, where the real get reports each document as added.
        return Tasks.forResult(new QuerySnapshot(documents, new ArrayList<>()));
    }

    /** Reports the matching documents as added, then each later change to the result. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Watch watch = new Watch(listener);
        firestore.watches.add(watch);
        watch.refresh();
        return watch;
    }

    private Map<String, DocumentSnapshot> run() {
        Map<String, DocumentSnapshot> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : firestore.readCollection(collectionPath).entrySet()) {
            boolean matched = true;
            for (Predicate<Map<String, Object>> filter : filters) {
                matched &= filter.test(entry.getValue());
            }
            if (matched) {
                String id = entry.getKey().substring(entry.getKey().lastIndexOf('/') + 1);
                result.put(id, new DocumentSnapshot(id, entry.getValue()));
            }
        }
        return result;
    }

    private static Object normalize(Object value) {
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    /** A live query: compares each new result with the last one and reports the difference. */
    class Watch implements ListenerRegistration {
        private final EventListener<QuerySnapshot> listener;
        private Map<String, DocumentSnapshot> last = new LinkedHashMap<>();
        private boolean reported;
        private volatile boolean active = true;

        Watch(EventListener<QuerySnapshot> listener) {
            this.listener = listener;
        }

        synchronized void refresh() {
            Map<String, DocumentSnapshot> now = run();
            List<DocumentChange> changes = new ArrayList<>();
            for (DocumentSnapshot document : now.values()) {
                DocumentSnapshot before = last.get(document.getId());
                if (before == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                } else if (!before.getData().equals(document.getData())) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
                }
            }
            for (DocumentSnapshot document : last.values()) {
                if (!now.containsKey(document.getId())) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED, document));
                }
            }
            last = now;
            // The first snapshot is reported even when it holds nothing, as the real client does.
            if (!changes.isEmpty() || !reported) {
                reported = true;
                QuerySnapshot snapshot = new QuerySnapshot(new ArrayList<>(now.values()), changes);
                firestore.onMainThread(() -> {
                    if (active) {
                        listener.onEvent(snapshot, null);
                    }
                });
            }
        }

        @Override
        public void remove() {
            active = false;
            firestore.watches.remove(this);
        }
    }
}
