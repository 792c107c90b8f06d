package com.torvarel.kisskiss;

/**
 * Server endpoints of this machine: the backend on loopback, port 8080, unless AppConfig.setBaseUrl
 * gives another address. getVkRedirectUrl is the redirect prefix the VK sign-in page returns to and
 * VkWebViewClient watches for; getVkClientId is the VK client id.
 */
public class ProductionApiConfig implements ApiConfig {
    private final String baseUrl;

    public ProductionApiConfig() {
        this("http://localhost:8080");
    }

    public ProductionApiConfig(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getVkRedirectUrl() {
        return baseUrl + "/oauth/vk";
    }

    @Override
    public String getVkClientId() {
        return "1";
    }
}
