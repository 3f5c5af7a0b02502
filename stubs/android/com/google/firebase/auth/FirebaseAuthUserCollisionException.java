// Stand-in for com.google.firebase.auth.FirebaseAuthUserCollisionException (Firebase Auth).
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    /**
     * No error code here; Firebase's constructor also takes one.
     */
    public FirebaseAuthUserCollisionException(String message) { super(message); }
}
