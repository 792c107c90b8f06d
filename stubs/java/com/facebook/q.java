// Stands for the Facebook SDK's Graph response (GraphResponse), kept under the shrunk name its caller writes.
package com.facebook;

import org.json.JSONObject;

public class q {
    private final JSONObject json;
    private final FacebookException error;

    q(JSONObject json, FacebookException error) {
        this.json = json;
        this.error = error;
    }

    /** The error, or null. */
    public FacebookException a() {
        return error;
    }

    /** The reply's JSON object, or null on an error. */
    public JSONObject b() {
        return json;
    }
}
