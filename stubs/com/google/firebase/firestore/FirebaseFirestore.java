// Stand-in for Cloud Firestore (not served): an in-memory document store; filled in step 2.
package com.google.firebase.firestore;

public class FirebaseFirestore {
}
