// Stands for the VK SDK's response (VKResponse), kept under the shrunk name its caller writes.
package com.vk.sdk.api;

import org.json.JSONObject;

public class f {
    /** The reply's JSON. */
    public final JSONObject b;

    f(JSONObject json) {
        b = json;
    }
}
