// Stand-in for Cloud Firestore's FirebaseFirestore (Firebase is not served): a small in-memory
// document store. Its starting documents come from one JSON file, stubs/firestore-data.json (system
// property firestore.data): {"collection/doc": {fields...}}, read when the first instance is made.
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainThread;
import com.google.firebase.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** Document path ("Users/abc", "Users/abc/Likes/def") to its fields. Stored maps are never changed in place. */
    final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            instance.load(System.getProperty("firestore.data", "stubs/firestore-data.json"));
        }
        return instance;
    }

    /** Drops the instance, so the next getInstance() starts again from the data file. */
    public static synchronized void resetForTests() {
        instance = null;
    }

    private void load(String file) {
        try {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
            for (Iterator<String> paths = all.keys(); paths.hasNext(); ) {
                String path = paths.next();
                documents.put(path, fromJson(all.getJSONObject(path)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the Firestore data file " + file, e);
        }
    }

    private static Map<String, Object> fromJson(JSONObject object) throws JSONException {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Iterator<String> names = object.keys(); names.hasNext(); ) {
            String name = names.next();
            Object value = object.get(name);
            fields.put(name, value instanceof JSONObject ? fromJson((JSONObject) value) : normalize(value));
        }
        return fields;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** Nothing to set: this store keeps everything in memory. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    /** Succeeds: there is no local cache besides the store itself. */
    public Task<Void> clearPersistence() {
        // Firestore fails clearPersistence with FAILED_PRECONDITION once the instance has started
        // and has not been terminated. Here it always succeeds.
        return MainThread.task(() -> null);
    }

    /** Succeeds: the store is always reachable. */
    public Task<Void> enableNetwork() {
        return clearPersistence();
    }

    /** Values as Firestore keeps them: whole numbers as Long, Date as Timestamp, server timestamps resolved. */
    static Object normalize(Object value) {
        if (value == FieldValue.serverTimestamp()) {
            return Timestamp.now();
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put((String) entry.getKey(), normalize(entry.getValue()));
            }
            return copy;
        }
        // Lists come back unchanged, so a List of Integer keeps Integer elements and a list
        // holding serverTimestamp() keeps the marker. Firestore converts list elements the same
        // way it converts map values.
        return value;
    }

    /** Stores (or with null removes) one document and lets the snapshot listeners look again. */
    void write(String path, Map<String, Object> fields) {
        if (fields == null) {
            documents.remove(path);
        } else {
            documents.put(path, fields);
        }
        for (Watch watch : new ArrayList<>(watches)) {
            MainThread.post(watch);
        }
    }

    /** A snapshot listener: check runs on the main looper now and after every write. */
    ListenerRegistration watch(Activity activity, Runnable check) {
        Watch watch = new Watch(activity, check);
        watches.add(watch);
        MainThread.post(watch);
        return watch;
    }

    private class Watch implements Runnable, ListenerRegistration {

        private final Activity activity;
        private final Runnable check;

        Watch(Activity activity, Runnable check) {
            this.activity = activity;
            this.check = check;
        }

        @Override
        public void run() {
            if (activity != null && activity.isDestroyed()) {
                remove();
            }
            if (watches.contains(this)) {
                check.run();
            }
        }

        @Override
        public void remove() {
            watches.remove(this);
        }
    }
}
