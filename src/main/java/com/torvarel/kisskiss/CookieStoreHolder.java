package com.torvarel.kisskiss;

import android.content.Context;

import b.a.a.a.b.h;

import com.loopj.android.http.PersistentCookieStore;

/**
 * One shared cookie store, which stays null until initialize runs.
 */
public enum CookieStoreHolder {

    INSTANCE;

    private h cookieStore = null;

    public h getCookieStore() {
        return cookieStore;
    }

    public void initialize(Context context) {
        cookieStore = new PersistentCookieStore(context);
    }
}
