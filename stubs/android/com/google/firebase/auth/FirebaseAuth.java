// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth): email/password accounts kept
// in memory (one instance per class loader). Tasks come back already complete. Custom tokens
// always fail (there is no token server).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;
    private int nextUid = 1;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public Task<AuthResult> signInWithCustomToken(String token) {
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException("Custom tokens are not supported"));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("No account for this email"));
        }
        if (!user.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("Wrong password"));
        }
        return signedIn(user);
    }

    /**
     * Neither email nor password is checked here, while Firebase rejects malformed emails and
     * passwords under six characters.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("Email already in use"));
        }
        // Uids are uid1, uid2 and so on here, while Firebase issues random 28-character ones.
        FirebaseUser user = new FirebaseUser("uid" + nextUid++, email, password);
        accounts.put(email, user);
        return signedIn(user);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (accounts.containsKey(email)) return Tasks.forResult(null);
        return Tasks.forException(new FirebaseAuthInvalidUserException("No account for this email"));
    }

    public void signOut() { currentUser = null; }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(() -> user);
    }
}
