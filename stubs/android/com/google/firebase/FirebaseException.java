// Stand-in for com.google.firebase.FirebaseException (Firebase SDK, not served by the build's registry).
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) { super(message); }
}
