/*
 * Exchanges a social-network OAuth token for a server login and reports the outcome to a
 * ResultReceiver passed in the intent. Each of the three actions reads its own token extra and
 * hands it to requestLogin with a short type tag. requestLogin posts a TokenRequest to
 * oauth/login. The receiver gets code 1 with a new-user flag, or code 3 on failure.
 */
package com.torvarel.kisskiss.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.TextHttpResponseHandler;
import com.torvarel.kisskiss.ApiClient;
import com.torvarel.kisskiss.models.TokenRequest;

public class LoginService extends IntentService {
    public LoginService() {
        super(LoginService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        switch (intent.getAction()) {
            case "action_fb_login":
                loginWithFacebook(intent);
                break;
            case "action_vk_login":
                loginWithVk(intent);
                break;
            case "action_ok_login":
                loginWithOk(intent);
                break;
        }
    }

    private void loginWithFacebook(Intent intent) {
        String fbToken = intent.getStringExtra("param_fb_token");
        requestLogin(intent, fbToken, "fb");
    }

    private void loginWithOk(Intent intent) {
        String okToken = intent.getStringExtra("param_ok_token");
        requestLogin(intent, okToken, "ok");
    }

    private void loginWithVk(Intent intent) {
        String vkToken = intent.getStringExtra("param_vk_token");
        requestLogin(intent, vkToken, "vk");
    }

    /**
     * The receiver extra is required, because both callbacks call send on it without a null check.
     */
    private void requestLogin(Intent intent, String oAuthToken, String tokenType) {
        final ResultReceiver receiver = intent.getParcelableExtra("receiver_tag");
        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.setToken(oAuthToken);
        tokenRequest.setType(tokenType);

        ApiClient.postJsonSync("oauth/login", tokenRequest, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // The user counts as new only when the body is "true" in any letter case. For
                // example, "TRUE" gives true, while "false", an empty body or null gives false.
                boolean isNewUser = (response != null && !response.isEmpty() && response.toLowerCase().equals("true"));

                Bundle bundle = new Bundle();
                bundle.putBoolean("param_is_new_user", isNewUser);
                receiver.send(1, bundle);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure sends no bundle, so a receiver must not read the flag for code 3.
                receiver.send(3, null);
            }
        });
    }
}
