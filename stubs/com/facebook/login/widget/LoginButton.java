package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

/**
 * Stand-in for Facebook Login's button (a sign-in service, not rebuilt here): a click starts the login
 * screen, an intent with action "com.facebook.LOGIN" that the host answers (see CallbackManager).
 */
public class LoginButton extends Button {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";

    public LoginButton(final Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).startActivityForResult(new Intent(ACTION_LOGIN), CallbackManager.LOGIN_REQUEST_CODE);
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }
}
