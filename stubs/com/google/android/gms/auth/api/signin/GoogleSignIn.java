package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/** Stand-in for Google Sign-In's entry point (a sign-in service, not rebuilt here). */
public class GoogleSignIn {

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // Ignores the options, which configure the real client.
        return new GoogleSignInClient();
    }

    /** The account in the sign-in screen's answer; a failed task when it carries none (cancelled or failed). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null)
            return new Task<>(null, new Exception("Google sign-in was cancelled or failed"));
        return new Task<>(new GoogleSignInAccount(id, data.getStringExtra("id_token")), null);
    }
}
