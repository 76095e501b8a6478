package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Sign-In's options (a sign-in service, not rebuilt here): the default sign-in only. */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();
}
