// Stands for the VK SDK's access token.
package com.vk.sdk;

public class VKAccessToken {
    public final String accessToken;

    public VKAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
