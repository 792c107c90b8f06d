// Stands for the VK SDK's response.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    /** The reply's JSON. */
    public final JSONObject json;

    VKResponse(JSONObject json) {
        this.json = json;
    }
}
