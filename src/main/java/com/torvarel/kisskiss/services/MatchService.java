/*
 * Keeps the local match list in step with the server and answers match-related requests. A fetch
 * stores every listed match in the matches content provider and broadcasts each one. Marking as
 * seen and deleting act on the local database through DatabaseHelper, and a delete also sends a
 * request to the server. Loading a profile by match id reports to a ResultReceiver with code 1 and
 * the profile, or code 3. A missing match id defaults to 0 for marking and deleting, and to -1 for
 * loading.
 */
package com.torvarel.kisskiss.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import cz.msebera.android.httpclient.Header;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torvarel.kisskiss.ApiClient;
import com.torvarel.kisskiss.database.DataProvider;
import com.torvarel.kisskiss.database.DatabaseHelper;
import com.torvarel.kisskiss.models.MatchModel;
import com.torvarel.kisskiss.models.ProfileModel;

import java.util.Calendar;
import java.util.List;

public class MatchService extends IntentService {
    public MatchService() {
        super(MatchService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        switch (intent.getAction()) {
            case "action_get_matches":
                fetchMatches();
                break;
            case "action_mark_match_as_seen":
                markMatchAsSeen(intent);
                break;
            case "action_delete_match":
                deleteMatch(intent);
                break;
            case "action_load_profile_by_match_id":
                loadProfileByMatchId(intent);
                break;
        }
    }

    private void loadProfileByMatchId(Intent intent) {
        // This action needs a receiver, since every path below sends to it.
        final ResultReceiver receiver = intent.getParcelableExtra("receiver_tag");
        int matchId = intent.getIntExtra("param_match_id", -1);
        if (matchId != -1) {
            // The id is formatted into the path, so 42 becomes "matches/42".
            String url = String.format("matches/%d", matchId);
            ApiClient.getSync(url, null, new BaseJsonHttpResponseHandler<ProfileModel>() {
                @Override
                protected ProfileModel parseResponse(String rawJsonData, boolean isFailure) {
                    return parseProfile(rawJsonData, isFailure);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, ProfileModel response) {
                    deliverProfile(statusCode, headers, rawJsonResponse, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, ProfileModel errorResponse) {
                    onProfileError(statusCode, headers, throwable, rawJsonData, errorResponse);
                }

                // Unlike the other parsers here, this one does not check isFailure and tries
                // failure bodies too. Parse errors are swallowed silently and give null.
                protected ProfileModel parseProfile (String rawJsonData, boolean isFailure) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        return objectMapper.readValue(rawJsonData, ProfileModel.class);
                    } catch (Exception e) { }

                    return null;
                }

                // profile is null when the body did not parse, and the receiver then gets code 3.
                public void deliverProfile(int statusCode, Header[] headers, String rawJsonResponse, ProfileModel profile) {
                    Bundle resultData = new Bundle();
                    resultData.putParcelable("param_profile", profile);
                    receiver.send(profile != null ? 1 : 3, resultData);
                }

                public void onProfileError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, ProfileModel errorResponse) {
                    receiver.send(3, null);
                }
            });
        } else {
            // A missing id reports failure at once, without a request.
            receiver.send(3, null);
        }
    }

    private void markMatchAsSeen(Intent intent) {
        // 0 is the missing-extra default here, so a real match id of 0 would be skipped.
        int matchId = intent.getIntExtra("param_match_id", 0);
        if (matchId != 0) {
            new DatabaseHelper(this).setMatchUpdate(matchId, false);
        }
    }

    private void fetchMatches() {
        ApiClient.getSync("match/list", null, new BaseJsonHttpResponseHandler<List<MatchModel>>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, List<MatchModel> response) {
                storeMatches(statusCode, headers, rawJsonResponse, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, List<MatchModel> errorResponse) {
                onMatchesError(statusCode, headers, throwable, rawJsonData, errorResponse);
            }

            // This has the same signature as the base parse hook, so it overrides it even without
            // the annotation. An unreadable body gives null, and storeMatches then writes nothing.
            protected List<MatchModel> parseResponse(String rawJsonData, boolean isFailure) {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    return objectMapper.readValue(rawJsonData, objectMapper.getTypeFactory().constructCollectionType(List.class, MatchModel.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            // Every fetched match is stored with HasUpdate set to 1 and the current time. Each
            // match is broadcast inside the loop, before the single bulkInsert. A broadcast
            // receiver may therefore run before the rows exist. A null or empty list stores and
            // broadcasts nothing.
            public void storeMatches(int statusCode, Header[] headers, String rawJsonResponse, List<MatchModel> matchModels) {
                if (matchModels != null && matchModels.size() > 0) {
                    int index = 0;
                    ContentValues[] cvs = new ContentValues[matchModels.size()];
                    for (MatchModel matchModel : matchModels) {
                        ContentValues cv = new ContentValues();

                        cv.put("MatchId", matchModel.getMatchId());
                        cv.put("UserId", matchModel.getUserId());
                        cv.put("Name", matchModel.getUserName());
                        cv.put("ProfilePhotoUrl", matchModel.getPhotoUrl());
                        cv.put("MatchDate", matchModel.getMatchDate());
                        cv.put("HasUpdate", 1);
                        cv.put("UpdateDate", Calendar.getInstance().getTimeInMillis());
                        cvs[index] = cv;
                        index++;

                        broadcastMatchLoaded(matchModel);
                    }

                    getContentResolver().bulkInsert(DataProvider.MATCHES_URI, cvs);
                }
            }

            // Fetch errors are ignored, and stored matches are left unchanged.
            public void onMatchesError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, List<MatchModel> errorResponse) {

            }
        });
    }

    /**
     * The broadcast is local, so only receivers registered in this app get it.
     */
    private void broadcastMatchLoaded(MatchModel matchModel) {
        Intent intent = new Intent("match_loaded");
        intent.putExtra("match_model", matchModel);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The local row is deleted before the server request. The match is therefore gone locally even
     * if the request fails, and the blackhole handler discards the reply.
     */
    private void deleteMatch(Intent intent) {
        RequestParams requestParams = new RequestParams();
        int matchId = intent.getIntExtra("param_match_id", 0);
        if (matchId != 0) {
            deleteMatchLocally(matchId);

            requestParams.put("id", matchId);
            // The report reason defaults to 0 when the extra is absent.
            requestParams.put("reason", intent.getIntExtra("param_report_user_reason", 0));
            ApiClient.deleteSync("match", requestParams, new BlackholeHttpResponseHandler());
        }
    }

    private void deleteMatchLocally(int matchId) {
        new DatabaseHelper(this).deleteMatch(matchId);
    }
}
