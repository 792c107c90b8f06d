/*
 * Runs profile work on the IntentService worker thread, choosing a handler by the intent's action
 * string. Handlers answer through the ResultReceiver passed under "receiver_tag". The send helpers
 * share one set of result codes: 1 carries the profile or plain success, 2 means the server
 * answered 401, and 3 means any other failure. getProfile reads the local database first and falls
 * back to refreshProfile, which fetches "user/profile" and saves the result before replying.
 * setProfile only writes locally, while updateProfile sends summary and gender to the server and,
 * on success, changes the summary held by the application object.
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
import com.torvarel.kisskiss.FlirtApplication;
import com.torvarel.kisskiss.database.DatabaseHelper;
import com.torvarel.kisskiss.models.Gender;
import com.torvarel.kisskiss.models.ProfileModel;

public class ProfileService extends IntentService
{
    public ProfileService()
    {
        super(ProfileService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // An intent with no action makes the String switch below throw NullPointerException;
        // unknown actions fall to default and do nothing.
        String action = intent.getAction();

        switch (action)
        {
            case "action_get_profile":
                getProfile(intent);
                break;

            case "action_set_profile":
                setProfile(intent);
                break;

            case "action_update_profile":
                updateProfile(intent);
                break;

            case "action_refresh_profile":
                refreshProfile(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Fetches the profile from "user/profile". On success it is saved locally, then sent with code
     * 1. On failure, or a body that does not parse, only a code goes back.
     */
    private void refreshProfile(Intent intent)
    {
        // Callers must put a ResultReceiver under "receiver_tag", because sendProfile,
        // sendAuthRequired and sendError call it without a null check.
        final ResultReceiver receiver = intent.getParcelableExtra("receiver_tag");

        ApiClient.getSync("user/profile", null, new BaseJsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response)
            {
                handleSuccess(statusCode, headers, rawJsonResponse, (ProfileModel)response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, String rawJsonData, Object errorResponse)
            {
                handleFailure(statusCode, headers, e, rawJsonData, (ProfileModel)errorResponse);
            }

            // loopj runs parseResponse before onSuccess or onFailure and passes its return value
            // in as response or errorResponse, which is why both casts to ProfileModel hold.
            @Override
            protected Object parseResponse(String rawJsonData, boolean isFailure)
            {
                return parseProfile(rawJsonData, isFailure);
            }

            public void handleSuccess(int statusCode, Header[] headers, String rawJsonResponse, ProfileModel profile)
            {
                // A body that did not parse gives null, which is reported as an error.
                if (profile == null)
                {
                    sendError(receiver);
                    return;
                }

                // Saving comes before the reply, so a later getProfile finds this profile in the
                // database instead of going to the network again.
                saveProfile(profile);

                sendProfile(receiver, profile);
            }

            public void handleFailure(int statusCode, Header[] headers, Throwable e, String rawJsonData, ProfileModel errorResponse)
            {
                // 401: the session is no longer authorized
                if (statusCode == 401)
                    sendAuthRequired(receiver);
                else
                    sendError(receiver);
            }

            // Any parse error is swallowed and gives null. handleSuccess reports null as an
            // error; handleFailure reads only the status.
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

    /**
     * Answers from the local copy when one exists. Only when DatabaseHelper.getProfile returns
     * null does it go to the network, passing the same intent so refreshProfile replies to the
     * same receiver.
     */
    private void getProfile(Intent intent)
    {
        final ResultReceiver receiver = intent.getParcelableExtra("receiver_tag");

        DatabaseHelper databaseHelper = new DatabaseHelper(this);

        ProfileModel profile = databaseHelper.getProfile();

        if (profile != null)
            sendProfile(receiver, profile);
        else
            refreshProfile(intent);
    }

    /**
     * Code 1 with the profile stored under "param_profile", the same key setProfile reads from its
     * intent.
     */
    private void sendProfile(ResultReceiver receiver, ProfileModel profile)
    {
        Bundle bundle = new Bundle();

        bundle.putParcelable("param_profile", profile);

        receiver.send(1, bundle);
    }

    /**
     * Code 2 with no bundle, sent only for a 401 response.
     */
    private void sendAuthRequired(ResultReceiver receiver)
    {
        receiver.send(2, null);
    }

    /**
     * Code 3 with no bundle, used both for failed requests and for bodies that did not parse.
     */
    private void sendError(ResultReceiver receiver)
    {
        receiver.send(3, null);
    }

    /**
     * Writes the given profile to the database with no network call and sends no reply, so this
     * action needs no receiver.
     */
    private void setProfile(Intent intent)
    {
        ProfileModel profile = intent.getParcelableExtra("param_profile");

        saveProfile(profile);
    }

    private void saveProfile(ProfileModel profile)
    {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);

        databaseHelper.saveProfile(profile);
    }

    /**
     * Sends summary and gender with a PUT to "user/profile". BlackholeHttpResponseHandler discards
     * the body, so only success or failure decides the reply. Unlike refreshProfile, the receiver
     * is optional here because both callbacks check it for null.
     */
    private void updateProfile(Intent intent)
    {
        final ResultReceiver receiver = intent.getParcelableExtra("receiver_tag");
        final String summary = intent.getStringExtra("param_summary");
        Gender gender = (Gender) intent.getSerializableExtra("param_gender");

        RequestParams params = new RequestParams();

        params.put("summary", summary);
        params.put("gender", gender);

        ApiClient.put("user/profile", params, new BlackholeHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                super.onFailure(statusCode, headers, responseBody, error);

                if (receiver != null)
                    receiver.send(3, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                super.onSuccess(statusCode, headers, responseBody);

                // Only the summary of the profile held by the application is changed; the gender
                // sent and the database copy are not touched here.
                FlirtApplication flirtApplication = (FlirtApplication) getApplication();

                if (flirtApplication != null && flirtApplication.getProfile() != null)
                {
                    flirtApplication.getProfile().setSummary(summary);
                }

                // Code 1 with no bundle: this success carries no profile, unlike sendProfile.
                if (receiver != null)
                    receiver.send(1, null);
            }
        });
    }
}
