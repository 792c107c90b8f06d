// Stands for the Odnoklassniki SDK's result listener.
package ru.ok.android.sdk;

import org.json.JSONObject;

public interface OkListener {
    void onSuccess(JSONObject json);

    void onError(String error);
}
