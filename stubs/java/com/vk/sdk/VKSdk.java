// Stands for the VK SDK's VKSdk: sign-in through the sign-in stand-in, the session check (wake-up) and logout.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

import stubs.SignInActivity;

public class VKSdk {
    public static final int REQUEST_CODE = 0xf228;

    public enum LoginState {
        Unknown, LoggedOut, Pending, LoggedIn
    }

    public static void initialize(Context context) {
        SignInActivity.init(context);
    }

    public static void login(Activity activity, String... scope) {
        SignInActivity.start(activity, REQUEST_CODE);
    }

    /** A cancelled sign-in is reported as an error, as VKCallback has no cancel. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != REQUEST_CODE)
            return false;
        if (resultCode == Activity.RESULT_OK) {
            String token = data.getStringExtra("token");
            SignInActivity.keep("vk", token);
            callback.onResult(new VKAccessToken(token));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onError(new VKError(VKError.VK_CANCELED, "canceled"));
        } else {
            callback.onError(new VKError(VKError.VK_API_ERROR, data.getStringExtra("error")));
        }
        return true;
    }

    /** Wakes up the kept session and reports its state. */
    public static void wakeUpSession(Context context, VKCallback<LoginState> callback) {
        callback.onResult(SignInActivity.session("vk") != null ? LoginState.LoggedIn : LoginState.LoggedOut);
    }

    public static void logout() {
        SignInActivity.keep("vk", null);
    }
}
