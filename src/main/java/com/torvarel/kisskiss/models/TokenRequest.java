package com.torvarel.kisskiss.models;

/**
 * Body of oauth/login: the social network's token and its type ("fb", "vk" or "ok").
 */
public class TokenRequest {
    private String token;
    private String type;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
