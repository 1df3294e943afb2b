// Stand-in for Cloud Firestore's Query (Firebase is not served): filters, orders and pages the
// documents of one collection of the in-memory store. Snapshot listeners get every match as ADDED
// first, then only the changes (ADDED, MODIFIED, REMOVED) after each write.
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainThread;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Filter> filters = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> orderDirections = new ArrayList<>();
    private String inequalityField;
    private long limit = Long.MAX_VALUE;
    private DocumentSnapshot cursor;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query copy() {
        Query copy = new Query(firestore, path);
        copy.filters.addAll(filters);
        copy.orderFields.addAll(orderFields);
        copy.orderDirections.addAll(orderDirections);
        copy.inequalityField = inequalityField;
        copy.limit = limit;
        copy.cursor = cursor;
        return copy;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, value, 0, 0);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, value, 0, 1);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, value, -1, 0);
    }

    /** Keeps the documents whose field has the value's type and compares to it within low..high (-1, 0, 1). */
    private Query where(String field, Object value, int low, int high) {
        Query query = copy();
        query.filters.add(new Filter(field, FirebaseFirestore.normalize(value), low, high));
        if (low != high && inequalityField == null) {
            query.inequalityField = field;
        }
        return query;
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orderFields.add(field);
        query.orderDirections.add(direction);
        return query;
    }

    /**
     * A limit of zero or less is kept here and yields no documents, while Firestore throws
     * IllegalArgumentException for it.
     */
    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        Query query = copy();
        query.cursor = snapshot;
        return query;
    }

    public Task<QuerySnapshot> get() {
        return MainThread.task(() -> {
            List<DocumentSnapshot> results = results();
            return new QuerySnapshot(results, changes(Collections.<DocumentSnapshot>emptyList(), results));
        });
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(null, listener);
    }

    /** With an activity, the listener is dropped once that activity is destroyed. */
    public ListenerRegistration addSnapshotListener(Activity activity, final EventListener<QuerySnapshot> listener) {
        return firestore.watch(activity, new Runnable() {
            private List<DocumentSnapshot> last;

            @Override
            public void run() {
                List<DocumentSnapshot> results = results();
                List<DocumentChange> changes = changes(last == null ? Collections.<DocumentSnapshot>emptyList() : last, results);
                if (last == null || !changes.isEmpty()) {
                    last = results;
                    listener.onEvent(new QuerySnapshot(results, changes), null);
                }
            }
        });
    }

    private List<DocumentSnapshot> results() {
        List<DocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : firestore.documents.entrySet()) {
            String documentPath = document.getKey();
            if (documentPath.startsWith(path + "/") && documentPath.indexOf('/', path.length() + 1) < 0
                    && accepts(document.getValue())) {
                found.add(new DocumentSnapshot(documentPath, document.getValue()));
            }
        }
        Collections.sort(found, this::compare);
        List<DocumentSnapshot> results = new ArrayList<>();
        for (DocumentSnapshot document : found) {
            if ((cursor == null || compare(document, cursor) > 0) && results.size() < limit) {
                results.add(document);
            }
        }
        return results;
    }

    private boolean accepts(Map<String, Object> fields) {
        for (Filter filter : filters) {
            if (!filter.accepts(fields)) {
                return false;
            }
        }
        // Firestore leaves out documents that lack an orderBy field.
        return fields.keySet().containsAll(orderFields);
    }

    /** Order: the orderBy fields, then the inequality field, then the document id. */
    private int compare(DocumentSnapshot a, DocumentSnapshot b) {
        Direction direction = Direction.ASCENDING;
        for (int i = 0; i < orderFields.size(); i++) {
            direction = orderDirections.get(i);
            int result = compareValues(a.get(orderFields.get(i)), b.get(orderFields.get(i)));
            if (result != 0) {
                return direction == Direction.DESCENDING ? -result : result;
            }
        }
        int result = inequalityField == null ? 0 : compareValues(a.get(inequalityField), b.get(inequalityField));
        if (result == 0) {
            result = a.getId().compareTo(b.getId());
        }
        return direction == Direction.DESCENDING ? -result : result;
    }

    /** Removed documents first, then added ones, then modified ones, each in query order. */
    private static List<DocumentChange> changes(List<DocumentSnapshot> before, List<DocumentSnapshot> after) {
        Map<String, DocumentSnapshot> earlier = new HashMap<>();
        for (DocumentSnapshot document : before) {
            earlier.put(document.path, document);
        }
        Map<String, DocumentSnapshot> later = new HashMap<>();
        for (DocumentSnapshot document : after) {
            later.put(document.path, document);
        }
        List<DocumentChange> changes = new ArrayList<>();
        for (DocumentSnapshot document : before) {
            if (!later.containsKey(document.path)) {
                changes.add(new DocumentChange(DocumentChange.Type.REMOVED, document));
            }
        }
        for (DocumentSnapshot document : after) {
            if (!earlier.containsKey(document.path)) {
                changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
            }
        }
        for (DocumentSnapshot document : after) {
            DocumentSnapshot old = earlier.get(document.path);
            if (old != null && !old.fields.equals(document.fields)) {
                changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
            }
        }
        return changes;
    }

    /** Firestore's order of types: null, booleans, numbers, timestamps, strings, then the rest. */
    private static int rank(Object value) {
        // Values of any other type all compare equal here, while Firestore orders bytes,
        // references, geopoints, arrays and maps among themselves.
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2
                : value instanceof Timestamp ? 3 : value instanceof String ? 4 : 5;
    }

    private static int compareValues(Object a, Object b) {
        if (rank(a) != rank(b)) {
            return Integer.compare(rank(a), rank(b));
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Timestamp) {
            return ((Timestamp) a).compareTo((Timestamp) b);
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static class Filter {

        private final String field;
        private final Object value;
        private final int low;
        private final int high;

        Filter(String field, Object value, int low, int high) {
            this.field = field;
            this.value = value;
            this.low = low;
            this.high = high;
        }

        boolean accepts(Map<String, Object> fields) {
            Object stored = fields.get(field);
            int result = Integer.signum(compareValues(stored, value));
            return fields.containsKey(field) && rank(stored) == rank(value) && result >= low && result <= high;
        }
    }
}
