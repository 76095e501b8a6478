package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.Date;

/**
 * Stand-in for Facebook Login's callback manager (a sign-in service, not rebuilt here). The login screen is
 * an intent the host answers: a result carrying the extras "access_token", "user_id" and, optionally,
 * "expires" (milliseconds since the epoch) builds the access token handed to the login callback.
 */
public interface CallbackManager {
    int LOGIN_REQUEST_CODE = 64206;

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void registerLoginCallback(FacebookCallback<LoginResult> callback);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private FacebookCallback<LoginResult> mLoginCallback;

                // Not on the SDK's CallbackManager, whose callbacks LoginManager registers.
                public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
                    mLoginCallback = callback;
                }

                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode != LOGIN_REQUEST_CODE || mLoginCallback == null)
                        return false;
                    String token = data == null ? null : data.getStringExtra("access_token");
                    if (resultCode == Activity.RESULT_CANCELED) {
                        mLoginCallback.onCancel();
                    } else if (token == null) {
                        mLoginCallback.onError(new FacebookException("Facebook login gave no access token"));
                    } else {
                        AccessToken accessToken = new AccessToken(token, data.getStringExtra("user_id"),
                                new Date(data.getLongExtra("expires", Long.MAX_VALUE)));
                        mLoginCallback.onSuccess(new LoginResult(accessToken));
                    }
                    return true;
                }
            };
        }
    }
}
