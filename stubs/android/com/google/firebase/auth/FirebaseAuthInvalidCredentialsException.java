// Stand-in for com.google.firebase.auth.FirebaseAuthInvalidCredentialsException (Firebase Auth).
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    /**
     * No error code here; Firebase's constructor also takes one.
     */
    public FirebaseAuthInvalidCredentialsException(String message) { super(message); }
}
