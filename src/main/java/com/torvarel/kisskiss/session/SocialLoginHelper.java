/*
 * Checks whether the user still has a session with the social network chosen in FlirtApplication
 * and reports the result through a LoginCallback. login picks the network, and each private method
 * asks that network's SDK. Facebook is answered at once from the cached access token, while
 * VKontakte and Odnoklassniki answer later through SDK callbacks. A None provider fails
 * immediately.
 */
package com.torvarel.kisskiss.session;

import android.content.Context;

import com.facebook.AccessToken;
import com.torvarel.kisskiss.FlirtApplication;

import org.json.JSONObject;

public class SocialLoginHelper {

    private Context context;
    private LoginCallback callback;

    public interface LoginCallback {
        void onLoggedIn();
        void onLoginFailed();
    }

    /**
     * The callback is required because login and its helpers call it without null checks.
     */
    public SocialLoginHelper(Context context, LoginCallback callback) {
        this.context = context;

        if ( callback == null )
            throw new IllegalArgumentException("callback can not be null");

        this.callback = callback;
    }

    public void login()
    {
        FlirtApplication application = (FlirtApplication)context.getApplicationContext();
        switch ( application.getProvider() )
        {
            case None:
                callback.onLoginFailed();
                break;
            case VKontakte:
                loginVk();
                break;
            case Facebook:
                loginFacebook();
                break;
            case Odnoklassniki:
                loginOdnoklassniki();
                break;
        }
    }

    private void loginOdnoklassniki() {
        ru.ok.android.sdk.Odnoklassniki odnoklassniki = ru.ok.android.sdk.Odnoklassniki.getInstance();
        // Success means the SDK accepted the stored tokens. Any error string is reported as a
        // failed login and not passed on.
        odnoklassniki.checkValidTokens(new ru.ok.android.sdk.OkListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onLoggedIn();
            }

            @Override
            public void onError(String error) {
                callback.onLoginFailed();
            }
        });
    }

    private void loginFacebook() {
        // Any cached token counts as logged in; the code checks nothing else about it.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if ( token != null )
            callback.onLoggedIn();
        else
            callback.onLoginFailed();
    }

    private void loginVk() {

        com.vk.sdk.VKSdk.wakeUpSession(context, new com.vk.sdk.VKCallback<com.vk.sdk.VKSdk.LoginState>() {
            @Override
            public void onResult(com.vk.sdk.VKSdk.LoginState state) {
                // A Pending state triggers neither callback method from this result, so the caller
                // hears nothing for it here.
                if (state == com.vk.sdk.VKSdk.LoginState.LoggedIn) {
                    callback.onLoggedIn();
                } else if (state != com.vk.sdk.VKSdk.LoginState.Pending)
                    callback.onLoginFailed();
            }

            @Override
            public void onError(com.vk.sdk.api.VKError error) {
                callback.onLoginFailed();
            }
        });
    }

}
