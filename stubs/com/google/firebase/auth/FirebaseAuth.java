package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Auth (a sign-in service, not rebuilt here): a credential with an id token signs a
 * user in; one without fails.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.mIdToken == null)
            return new Task<>(null, new Exception("No id token in the credential"));
        // Accepts any id token, which Firebase would verify.
        mCurrentUser = new FirebaseUser();
        return new Task<AuthResult>(new AuthResult() { }, null);
    }

    public void signOut() {
        mCurrentUser = null;
    }
}
