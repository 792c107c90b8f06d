/*
 * Sends the device token to the server as a JSON PUT to the device endpoint through ApiClient,
 * then signals the optional callback.
 */
package com.torvarel.kisskiss.session;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.torvarel.kisskiss.ApiClient;
import com.torvarel.kisskiss.models.DeviceModel;

public class DeviceRegistrar {

    public interface Callback {
        void onRegistered();
    }

    public static void registerDevice(String deviceToken, final Callback callback) {
        DeviceModel deviceModel = new DeviceModel();
        deviceModel.setDeviceToken(deviceToken);

        ApiClient.putJson("device", deviceModel, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (callback != null)
                    callback.onRegistered();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure also calls onRegistered, so callers carry on the same way whatever the
                // server answered. The status code and the error are not passed on.
                if (callback != null)
                    callback.onRegistered();
            }
        });

    }
}
