// Stand-in for Firebase Authentication's AuthResult (Firebase is not served): the app reads nothing
// from it.
package com.google.firebase.auth;

/**
 * Firebase's AuthResult is an interface with getUser and getAdditionalUserInfo, and this class has
 * neither.
 */
public class AuthResult {

    AuthResult() {
    }
}
