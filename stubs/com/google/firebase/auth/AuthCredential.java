package com.google.firebase.auth;

/** Stand-in for Firebase Auth's credential (a sign-in service, not rebuilt here): a Google id token. */
public class AuthCredential {
    final String mIdToken;

    AuthCredential(String idToken) {
        mIdToken = idToken;
    }
}
