// Stand-in for Cloud Firestore's CollectionReference (Firebase is not served): a path such as
// "Users" or "Users/{id}/Likes" in the in-memory store, queried as a whole.
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    /**
     * Firestore also has document() with an automatic id, and add(); neither exists here.
     */
    public DocumentReference document(String id) {
        return new DocumentReference(firestore, path + "/" + id);
    }
}
