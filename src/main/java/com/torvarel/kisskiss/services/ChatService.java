/*
 * Loads a match's messages from the server into the local messages content provider, and sends a
 * new message after first storing it locally. The intent's action picks the path, and both paths
 * do nothing unless the intent carries a match id. Server replies are parsed with Jackson inside
 * the response handlers. Successful results are written through the content resolver, and failures
 * are dropped. toContentValues turns a server message into a row tagged with the requested match
 * id. It marks IsMine by comparing the sender with the profile cached on FlirtApplication, which
 * must be loaded before either path runs.
 */
package com.torvarel.kisskiss.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;

import cz.msebera.android.httpclient.Header;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torvarel.kisskiss.ApiClient;
import com.torvarel.kisskiss.FlirtApplication;
import com.torvarel.kisskiss.database.DataProvider;
import com.torvarel.kisskiss.models.MessageModel;
import com.torvarel.kisskiss.models.ProfileModel;
import com.torvarel.kisskiss.models.SendMessageModel;

import java.util.List;
import java.util.UUID;

public class ChatService extends IntentService {

    public ChatService() {
        super(ChatService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions other than these two fall through and do nothing.
        switch (intent.getAction()) {
            case "action_get_messages":
                fetchMessages(intent);
                break;
            case "action_set_message":
                sendMessage(intent);
                break;
        }
    }

    private void fetchMessages(Intent intent) {
        // -1 is the missing-extra default, and then no request is made at all.
        int matchId = intent.getIntExtra("param_match_id", -1);
        if (matchId != -1) {
            RequestParams params = new RequestParams();
            params.add("matchId", Integer.toString(matchId));
            params.add("count", Integer.toString(500));

            ApiClient.getSync("message", params, new BaseJsonHttpResponseHandler<List<MessageModel>>() {
                @Override
                protected List<MessageModel> parseResponse(String rawJsonData, boolean isFailure) {
                    return parseMessages(rawJsonData, isFailure);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, List<MessageModel> messages) {
                    storeMessages(statusCode, headers, rawJsonResponse, messages);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, List<MessageModel> messages) {
                    onMessagesError(statusCode, headers, throwable, rawJsonData, messages);
                }

                // Returns null for a failed response or a body Jackson cannot read, and
                // storeMessages then writes nothing.
                protected List<MessageModel> parseMessages (String rawJsonData, boolean isFailure) {
                    if (!isFailure) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            // The element type has to be built through the type factory, because
                            // List<MessageModel> alone loses MessageModel to erasure and Jackson
                            // would build plain maps.
                            return objectMapper.readValue(rawJsonData, objectMapper.getTypeFactory().constructCollectionType(List.class, MessageModel.class));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
                }

                // matchId comes from the enclosing method, so every row carries the match that was
                // asked for. The whole batch goes in one bulkInsert call, and a null or empty list
                // skips the call.
                public void storeMessages(int statusCode, Header[] headers, String rawJsonResponse, List<MessageModel> messages) {
                    if (messages != null && messages.size() > 0) {
                        int index = 0;
                        ContentValues[] contentValues = new ContentValues[messages.size()];
                        for (MessageModel message : messages) {
                            contentValues[index] = toContentValues(message, matchId);
                            index++;
                        }

                        getContentResolver().bulkInsert(DataProvider.MESSAGES_URI, contentValues);
                    }
                }

                // Errors are ignored, so nothing is stored and no caller is told.
                public void onMessagesError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, List<MessageModel> messageModels) {

                }
            });
        }
    }

    private void sendMessage(Intent intent) {
        int matchId = intent.getIntExtra("param_match_id", -1);
        // When the match id is valid, this model must be present, because its text, date and
        // recipient are read without a null check.
        MessageModel messageModel = intent.getParcelableExtra("param_message_model");
        // The same random id goes into the local row and into the request body.
        UUID messageId = UUID.randomUUID();

        if (matchId != -1) {
            // The local insert runs before the network call, so the message is in the store even
            // if sending fails.
            insertMessage(matchId, messageId, messageModel);

            SendMessageModel sendMessageModel = new SendMessageModel();
            sendMessageModel.setMatchId(matchId);
            sendMessageModel.setContent(messageModel.getText());
            sendMessageModel.setMessageId(messageId);

            ApiClient.postJsonSync("message", sendMessageModel, new BaseJsonHttpResponseHandler<MessageModel>() {
                @Override
                protected MessageModel parseResponse(String rawJsonData, boolean isFailure) {
                    return parseMessage(rawJsonData, isFailure);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, MessageModel response) {
                    storeMessage(statusCode, headers, rawJsonResponse, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, MessageModel messageModel) {
                    onMessageError(statusCode, headers, throwable, rawJsonData, messageModel);
                }

                protected MessageModel parseMessage(String rawJsonData, boolean isFailure) {
                    if (!isFailure) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            return objectMapper.readValue(rawJsonData, MessageModel.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
                }

                // The server's reply is parsed into a model and inserted as a further row through
                // toContentValues, where IsMine is computed from the sender id rather than read
                // from the model.
                public void storeMessage(int statusCode, Header[] headers, String rawJsonResponse, MessageModel messageModel) {
                    if (messageModel != null) {
                        ContentValues messageCv = toContentValues(messageModel, matchId);
                        getContentResolver().insert(DataProvider.MESSAGES_URI, messageCv);
                    }
                }

                // Send failures are ignored, and the row written by insertMessage stays as it was.
                public void onMessageError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, MessageModel messageModel) {

                }
            });
        }
    }

    /**
     * The model's message id must be non-null, because toString is called on it.
     */
    private ContentValues toContentValues(MessageModel messageModel, int matchId) {
        ContentValues cv = new ContentValues();
        cv.put("MessageId", messageModel.getMessageId().toString());
        cv.put("Body", messageModel.getText());
        cv.put("SentDate", messageModel.getDateTime());
        cv.put("fromUserId", messageModel.getFromUserId());
        cv.put("toUserId", messageModel.getToUserId());
        cv.put("MatchId", matchId);

        ProfileModel profile = ((FlirtApplication) getApplication()).getProfile();
        cv.put("IsMine", (messageModel.getFromUserId() == profile.getId()));
        return cv;
    }

    // Stores the outgoing message locally before it is sent to the server
    private void insertMessage(int matchId, UUID messageId, MessageModel messageModel) {
        ContentValues cv = new ContentValues();
        cv.put("MessageId", messageId.toString());
        cv.put("Body", messageModel.getText());
        cv.put("SentDate", messageModel.getDateTime());
        // The sender comes from the cached profile, while IsMine is copied from the model as
        // given.
        cv.put("fromUserId", ((FlirtApplication) getApplication()).getProfile().getId());
        cv.put("toUserId", messageModel.getToUserId());
        cv.put("MatchId", matchId);
        cv.put("IsMine", messageModel.isMine());

        getContentResolver().insert(DataProvider.MESSAGES_URI, cv);
    }
}
