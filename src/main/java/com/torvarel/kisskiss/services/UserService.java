/*
 * Handles two user actions on the IntentService worker thread: reporting another user and
 * verifying the current one. reportUser posts the ReportUserModel from the intent as JSON to
 * "reporteduser" and sends no reply. verifyUser sends a device type and token to "user/verify" and
 * parses the body into a ProfileModel. It answers the ResultReceiver under "receiver_tag" with the
 * same codes ProfileService uses: 1 with the profile, 2 on 401 and 3 on other failures.
 */
package com.torvarel.kisskiss.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import cz.msebera.android.httpclient.Header;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torvarel.kisskiss.ApiClient;
import com.torvarel.kisskiss.models.ProfileModel;
import com.torvarel.kisskiss.models.ReportUserModel;

public class UserService extends IntentService
{
    public UserService()
    {
        super(UserService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null action makes the switch throw NullPointerException; unknown actions are ignored.
        String action = intent.getAction();

        switch (action)
        {
            case "action_report_user":
                reportUser(intent);
                break;

            case "action_verify_user":
                verifyUser(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Both callbacks only defer to the base handler, so the caller learns nothing of success or
     * failure.
     */
    private void reportUser(Intent intent)
    {
        ReportUserModel reportModel = intent.getParcelableExtra("param_report_user_model");

        ApiClient.postJsonSync("reporteduser", reportModel, new BlackholeHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                super.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    private void verifyUser(Intent intent)
    {
        final ResultReceiver receiver = intent.getParcelableExtra("receiver_tag");
        String deviceToken = intent.getStringExtra("param_device_token");

        RequestParams params = new RequestParams();

        // deviceType is always the fixed string "1", sent alongside the token taken from the
        // intent.
        params.add("deviceType", "1");
        params.add("deviceToken", deviceToken);

        // The receiver is used below without a null check, so callers of this action must supply
        // one.
        ApiClient.getSync("user/verify", params, new BaseJsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response)
            {
                handleVerifySuccess(statusCode, headers, rawJsonResponse, (ProfileModel)response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, String rawJsonData, Object errorResponse)
            {
                handleVerifyFailure(statusCode, headers, e, rawJsonData, (ProfileModel)errorResponse);
            }

            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure)
            {
                return parseProfile(rawJsonData, isFailure);
            }

            // profile is null when the body did not parse, yet it is still sent with code 1, so
            // the receiver must cope with a null "param_profile".
            public void handleVerifySuccess(int statusCode, Header[] headers, String rawJsonData, ProfileModel profile)
            {
                Bundle bundle = new Bundle();

                bundle.putParcelable("param_profile", profile);

                receiver.send(1, bundle);
            }

            public void handleVerifyFailure(int statusCode, Header[] headers, Throwable e, String rawJsonData, ProfileModel profile)
            {
                // 401: the session is no longer authorized
                if (statusCode == 401)
                    receiver.send(2, null);
                else
                    receiver.send(3, null);
            }

            // Any readValue failure, including a null body, leaves result null. The failure path
            // ignores the parsed value and reads only the status.
            protected ProfileModel parseProfile(String rawJsonData, boolean isFailure)
            {
                ObjectMapper objectMapper = new ObjectMapper();
                ProfileModel result = null;

                try
                {
                    result = objectMapper.readValue(rawJsonData, ProfileModel.class);
                }
                catch (Exception e)
                {
                }

                return result;
            }
        });
    }
}
