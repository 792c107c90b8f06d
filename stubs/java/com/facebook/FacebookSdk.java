// Stands for the Facebook SDK's initialisation.
package com.facebook;

import android.content.Context;

import stubs.SignInActivity;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
        SignInActivity.init(context);
    }
}
