// Stands for the Facebook SDK's LoginManager: sign-in through the sign-in stand-in, logout.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

import stubs.SignInActivity;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    /**
     * The permissions are ignored here, unlike the SDK, which asks the user to grant them.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        SignInActivity.start(activity, CallbackManager.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        SignInActivity.keep("facebook", null);
    }
}
