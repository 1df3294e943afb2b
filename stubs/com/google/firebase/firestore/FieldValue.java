// Stand-in for Cloud Firestore's FieldValue (Firebase is not served): serverTimestamp() is a marker
// that the store replaces with Timestamp.now() when it writes the value.
package com.google.firebase.firestore;

public final class FieldValue {

    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    /**
     * Firestore's FieldValue also offers delete, increment, arrayUnion and arrayRemove. Only
     * serverTimestamp exists here.
     */
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
