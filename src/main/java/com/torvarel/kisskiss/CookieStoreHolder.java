/*
 * Holds the one cookie store that both clients in ApiClient share. It is null until initialize is
 * called.
 */
package com.torvarel.kisskiss;

import android.content.Context;

import cz.msebera.android.httpclient.client.CookieStore;

import com.loopj.android.http.PersistentCookieStore;

public enum CookieStoreHolder {

    INSTANCE;

    private CookieStore cookieStore = null;

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public void initialize(Context context) {
        // PersistentCookieStore saves cookies in the app's SharedPreferences, so the session
        // survives app restarts.
        cookieStore = new PersistentCookieStore(context);
    }
}
