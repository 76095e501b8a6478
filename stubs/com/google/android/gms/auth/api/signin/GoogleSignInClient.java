package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Sign-In's client (a sign-in service, not rebuilt here). Its sign-in screen is an
 * intent that the host answers: a result carrying the extras "id" and "id_token" of the chosen account.
 */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        // Already complete; real sign-out runs asynchronously.
        return new Task<>(null, null);
    }
}
