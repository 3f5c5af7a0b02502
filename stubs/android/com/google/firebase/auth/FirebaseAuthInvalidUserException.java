// Stand-in for com.google.firebase.auth.FirebaseAuthInvalidUserException (Firebase Auth).
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    /**
     * No error code here; Firebase's constructor also takes one.
     */
    public FirebaseAuthInvalidUserException(String message) { super(message); }
}
