package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Sign-In's account (a sign-in service, not rebuilt here): built from the sign-in screen's answer. */
public class GoogleSignInAccount {
    private final String mId;
    private final String mIdToken;

    GoogleSignInAccount(String id, String idToken) {
        mId = id;
        mIdToken = idToken;
    }

    public String getId() { return mId; }
    public String getIdToken() { return mIdToken; }
}
