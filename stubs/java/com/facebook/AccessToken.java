// Stands for the Facebook SDK's access token: the session token the sign-in stand-in keeps.
package com.facebook;

import stubs.SignInActivity;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        String token = SignInActivity.session("facebook");
        return token != null ? new AccessToken(token) : null;
    }
}
