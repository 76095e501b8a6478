package com.facebook.login;

import com.facebook.AccessToken;

/** Stand-in for Facebook Login's manager (a sign-in service, not rebuilt here). */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
