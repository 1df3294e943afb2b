// Stand-in for Firebase Storage's FirebaseStorage (Firebase is not served): uploads are kept as
// files on this machine under target/storage (system property storage.dir).
package com.google.firebase.storage;

public class FirebaseStorage {

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        // New per call; Firebase reuses one instance.
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
