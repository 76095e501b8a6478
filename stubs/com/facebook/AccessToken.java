package com.facebook;

import java.util.Date;

/** Stand-in for Facebook Login's access token (a sign-in service, not rebuilt here). */
public class AccessToken {
    private final String mToken;
    private final String mUserId;
    private final Date mExpires;

    public AccessToken(String token, String userId, Date expires) {
        mToken = token;
        mUserId = userId;
        mExpires = expires;
    }

    public String getToken() { return mToken; }
    public String getUserId() { return mUserId; }
    public boolean isExpired() { return new Date().after(mExpires); }
}
