/*
 * Supplies the server base URL plus the Vk redirect URL and client id.
 */
package com.torvarel.kisskiss;

public interface ApiConfig {

    public String getBaseUrl();

    public String getVkRedirectUrl();

    public String getVkClientId();
}
