// Stands for the VK SDK's VKSdk: sign-in through the sign-in stand-in, the session check (wake-up) and logout.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

import stubs.SignInActivity;

public class VKSdk {
    public static final int REQUEST_CODE = 0xf228;

    /** The login state (shrunk name as the caller writes it). */
    public enum b_2 {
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

    /** Wakes up the kept session and reports its state (shrunk name as the caller writes it). */
    public static void a(Context context, VKCallback<b_2> callback) {
        callback.onResult(SignInActivity.session("vk") != null ? b_2.LoggedIn : b_2.LoggedOut);
    }

    /** Logs out (shrunk name as the caller writes it). */
    public static void c() {
        SignInActivity.keep("vk", null);
    }
}
