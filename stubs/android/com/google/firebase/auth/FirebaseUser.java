// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth): an account kept in memory by
// the FirebaseAuth stand-in. No mail is ever sent, so the email is never verified.
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    final String password;
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() { return uid; }
    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
    public Uri getPhotoUrl() { return photoUrl; }
    public boolean isEmailVerified() { return false; }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayName != null) displayName = request.displayName;
        if (request.photoUri != null) photoUrl = request.photoUri;
        return Tasks.forResult(null);
    }

    public Task<Void> sendEmailVerification() {
        if (FirebaseAuth.getInstance().accounts.get(email) == this) return Tasks.forResult(null);
        return Tasks.forException(new FirebaseAuthInvalidUserException("No such account"));
    }

    /**
     * Always succeeds here, while Firebase can fail it with
     * FirebaseAuthRecentLoginRequiredException after an old sign-in.
     */
    public Task<Void> delete() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.accounts.remove(email, this);
        auth.signOut();
        return Tasks.forResult(null);
    }
}
