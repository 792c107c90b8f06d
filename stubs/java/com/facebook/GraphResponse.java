// Stands for the Facebook SDK's Graph response.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;
    private final FacebookException error;

    GraphResponse(JSONObject json, FacebookException error) {
        this.json = json;
        this.error = error;
    }

    /** The error, or null. */
    public FacebookException getError() {
        return error;
    }

    /** The reply's JSON object, or null on an error. */
    public JSONObject getJSONObject() {
        return json;
    }
}
