package com.facebook.login;

import com.facebook.AccessToken;

/** Stand-in for Facebook Login's result (a sign-in service, not rebuilt here). */
public class LoginResult {
    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() { return mAccessToken; }
}
