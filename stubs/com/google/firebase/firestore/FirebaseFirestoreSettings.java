// Stand-in for Cloud Firestore's FirebaseFirestoreSettings (Firebase is not served): the in-memory
// store needs none of the settings.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {

    private FirebaseFirestoreSettings() {
    }

    public static class Builder {

        /**
         * Ignored here; Firestore uses it for offline persistence.
         */
        public Builder setPersistenceEnabled(boolean enabled) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
