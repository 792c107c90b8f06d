// Stands for the Facebook SDK's CallbackManager: claims the login request code and calls the login callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import stubs.SignInActivity;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * This stub reads the token from the result intent's "token" extra and stores it through
     * SignInActivity.keep, so no Facebook sign-in takes place.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE)
            return false;
        if (resultCode == Activity.RESULT_OK) {
            String token = data.getStringExtra("token");
            SignInActivity.keep("facebook", token);
            if (callback != null)
                callback.onSuccess(new LoginResult(new AccessToken(token)));
        } else if (callback != null) {
            if (resultCode == Activity.RESULT_CANCELED)
                callback.onCancel();
            else
                callback.onError(new FacebookException(data.getStringExtra("error")));
        }
        return true;
    }
}
