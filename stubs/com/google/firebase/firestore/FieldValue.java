/* Stand-in for Firestore's FieldValue (array union and removal): see FirebaseFirestore here. */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FieldValue {
    private final boolean union;
    private final List<Object> elements;

    private FieldValue(boolean union, Object[] elements) {
        this.union = union;
        this.elements = Arrays.asList(elements);
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(true, elements);
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(false, elements);
    }

    /** The value to store: an array change applied to the current value, ints as longs. */
    static Object apply(Object value, Object current) {
        // Ints inside lists or maps stay ints here, unlike the real store.
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (!(value instanceof FieldValue)) {
            return value;
        }
        FieldValue change = (FieldValue) value;
        List<Object> result = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
        for (Object element : change.elements) {
            if (change.union && !result.contains(element)) {
                result.add(element);
            } else if (!change.union) {
                // Drops only the first equal element; the real arrayRemove drops every one.
                result.remove(element);
            }
        }
        return result;
    }
}
