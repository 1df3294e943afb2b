// Stand-in for Cloud Firestore's DocumentReference (Firebase is not served): reads and writes one
// document of the in-memory store; results and snapshot events arrive on the main looper.
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainThread;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(firestore, path + "/" + name);
    }

    private DocumentSnapshot snapshot() {
        return new DocumentSnapshot(path, firestore.documents.get(path));
    }

    public Task<DocumentSnapshot> get() {
        return MainThread.task(this::snapshot);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> set(final Object data) {
        // Only a Map is taken here. A bean, which Firestore would map through its getters, fails
        // the cast, and the task completes with a ClassCastException.
        return MainThread.task(() -> {
            firestore.write(path, (Map<String, Object>) FirebaseFirestore.normalize(data));
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    public Task<Void> update(final Map<String, Object> data) {
        return MainThread.task(() -> {
            Map<String, Object> current = firestore.documents.get(path);
            if (current == null) {
                throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path);
            }
            Map<String, Object> updated = new LinkedHashMap<>(current);
            // Keys are stored as they are, so "a.b" becomes a top-level field. Firestore would
            // read it as a path into the nested map a.
            updated.putAll((Map<String, Object>) FirebaseFirestore.normalize(data));
            firestore.write(path, updated);
            return null;
        });
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return addSnapshotListener(null, listener);
    }

    /** The first event gives the document as it is; later events come when it changes. */
    public ListenerRegistration addSnapshotListener(Activity activity, final EventListener<DocumentSnapshot> listener) {
        // Firestore removes an activity-scoped listener in the activity's onStop. Here it is
        // dropped only when a check finds the activity destroyed.
        return firestore.watch(activity, new Runnable() {
            private DocumentSnapshot last;

            @Override
            public void run() {
                DocumentSnapshot now = snapshot();
                if (last == null || (last.fields == null ? now.fields != null : !last.fields.equals(now.fields))) {
                    last = now;
                    listener.onEvent(now, null);
                }
            }
        });
    }
}
