package com.facebook.login;

/** Stand-in for Facebook Login's manager (a sign-in service, not rebuilt here): it keeps no session, the app keeps the token. */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing here; the SDK's clears the current access token.
     */
    public void logOut() {
    }
}
