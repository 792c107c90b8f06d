package com.torvarel.kisskiss;

/**
 * Supplies server endpoints; ApiClient appends "/api/" to the base URL.
 */
public interface ApiConfig {

    public String getBaseUrl();

    public String getImageUrl();

    public String getSocketUrl();
}
