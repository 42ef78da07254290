/*
 * Stand-in for the Facebook SDK's LoginManager. It signs nobody in on its own: logInWithReadPermissions
 * opens the login screen (an activity started for REQUEST_CODE), and the screen's answer, given by a
 * test through the activity's onActivityResult, signs in with the requested permissions when it
 * carries a token (EXTRA_TOKEN); a cancel calls onCancel, an answer without a token onError.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class LoginManager {

    public static final int REQUEST_CODE = 64206;
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_PERMISSIONS = "permissions";

    private static final LoginManager instance = new LoginManager();

    private Collection<String> permissions = Collections.emptyList();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
                callback.onError(new FacebookException("login answered without a token"));
            } else {
                AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), permissions);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        this.permissions = permissions;
        activity.startActivityForResult(new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions)), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
