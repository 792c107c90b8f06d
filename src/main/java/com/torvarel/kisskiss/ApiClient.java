/*
 * Wraps the loopj HTTP library so every request goes to the configured server's "/api/" path and
 * shares one cookie store, keeping the login session across calls. Two clients are kept: an
 * asynchronous one and a blocking one. Both take their cookie store from CookieStoreHolder when
 * this class is first loaded. CookieStoreHolder.initialize must therefore run before any method
 * here is first called, or the clients keep no cookies. JSON helpers turn any object into a UTF-8
 * request body with Jackson before sending it.
 */
package com.torvarel.kisskiss;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

public class ApiClient {
    /**
     * Shared by every call, so all requests here use the same connection settings and cookies.
     */
    private static AsyncHttpClient asyncClient = new AsyncHttpClient();
    private static SyncHttpClient syncClient;

    static {
        asyncClient.setCookieStore(CookieStoreHolder.INSTANCE.getCookieStore());
        // The timeout is in milliseconds, so 15000 gives each request 15 seconds, the same on both
        // clients.
        asyncClient.setTimeout(15000);

        syncClient = new SyncHttpClient();
        syncClient.setCookieStore(CookieStoreHolder.INSTANCE.getCookieStore());
        syncClient.setTimeout(15000);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        asyncClient.get(buildUrl(url), params, handler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        syncClient.post(buildUrl(url), params, handler);
    }

    public static void put(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        syncClient.put(buildUrl(url), params, handler);
    }

    public static void delete(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        Header[] headers = new Header[1];
        headers[0] = new BasicHeader("Content-Type", "application/json");

        // The Content-Type header marks the request as JSON even though the arguments travel as
        // RequestParams; the null context means the request is not tied to an Android Context.
        asyncClient.delete(null, buildUrl(url), headers, params, handler);
    }

    public static void deleteSync(String url, RequestParams params, ResponseHandlerInterface handler) {
        Header[] headers = new Header[1];
        headers[0] = new BasicHeader("Content-Type", "application/json");

        syncClient.delete(null, buildUrl(url), headers, params, handler);
    }

    /**
     * The object is serialized before sending; if Jackson fails, the body passed on is the null
     * from toJsonEntity.
     */
    public static <T> void postJson(String url, T object, AsyncHttpResponseHandler handler) {

        StringEntity entity = toJsonEntity(object);
        asyncClient.post(null, buildUrl(url), entity, "application/json", handler);
    }

    public static <T> void putJson(String url, T object, AsyncHttpResponseHandler handler) {

        StringEntity entity = toJsonEntity(object);
        asyncClient.put(null, buildUrl(url), entity, "application/json", handler);
    }

    /**
     * Blocking variant: the handler's callbacks run on the calling thread before this method
     * returns, so it suits background workers rather than the UI thread.
     */
    public static void getSync(String url, RequestParams params, ResponseHandlerInterface handler) {
        syncClient.get(buildUrl(url), params, handler);
    }

    public static <T> void postJsonSync(String url, T object, ResponseHandlerInterface handler) {

        StringEntity entity = toJsonEntity(object);
        syncClient.post(null, buildUrl(url), entity, "application/json", handler);
    }

    private static String buildUrl(String url) {
        // Example: a base URL of B and url "messages" gives "B/api/messages"; url must not start
        // with a slash, or the path gets two.
        String baseUrl = String.format("%s/api/", AppConfig.INSTANCE.getBaseUrl());
        return baseUrl + url;
    }

    // Returns null when the object cannot be serialized
    private static <T> StringEntity toJsonEntity(T object) {

        // A new ObjectMapper is built for each call, so no mapper state is shared between
        // requests.
        ObjectMapper objectMapper = new ObjectMapper();
        StringEntity entity = null;

        try {
            String json = objectMapper.writeValueAsString(object);
            entity = new StringEntity(json, "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (Exception ex) {
            entity = null;
        }
        return entity;
    }
}
