/*
 * Receives GCM messages on the IntentService worker thread and routes each one by its
 * notificationType extra. Match payloads are parsed from the JSON body, stored as a flagged match
 * and announced. Message payloads flag the sender's match, are stored and are announced. Anything
 * else becomes a generic notification built from the body's message field. How a match or message
 * is announced depends on ForegroundTracker: in the foreground the parsed model goes out as a
 * local broadcast plus a vibration; otherwise a system notification is posted that opens the
 * matching screen.
 */
package com.torvarel.kisskiss.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torvarel.kisskiss.ChatActivity;
import com.torvarel.kisskiss.ForegroundTracker;
import com.torvarel.kisskiss.MatchActivity;
import com.torvarel.kisskiss.R;
import com.torvarel.kisskiss.SplashScreen;
import com.torvarel.kisskiss.database.DataProvider;
import com.torvarel.kisskiss.database.DatabaseHelper;
import com.torvarel.kisskiss.models.MatchModel;
import com.torvarel.kisskiss.models.notification.MatchNotificationModel;
import com.torvarel.kisskiss.models.notification.MessageNotificationModel;
import com.torvarel.kisskiss.models.notification.NotificationType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles incoming GCM messages: stores new matches and messages and
 * shows notifications or broadcasts them to the running app.
 */
public class GcmIntentService extends IntentService {

    /**
     * The pattern starts at once, vibrates for 1000 ms, then pauses for 1000 ms. Both the
     * notifications and vibrate use it.
     */
    private static final long[] vibratePattern = new long[]{
            0L, 1000L, 1000L};

    public GcmIntentService() {
        // IntentService takes a name for its worker thread; the class's simple name is used.
        super(GcmIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // A message without extras has no payload to route, so it is dropped here.
        if (!extras.isEmpty()) {
            // Only regular GCM messages are handled; other message types are ignored.
            if ("gcm".equals(messageType)) {
                if (extras.containsKey("notificationType")) {
                    // When the value was put as a String, getInt finds the wrong type and returns
                    // the -1 default, so the string form is parsed next; for example "2" becomes
                    // 2, while "abc" stays -1.
                    int notificationType = extras.getInt("notificationType", -1);
                    if (notificationType == -1) {
                        String typeString = extras.getString("notificationType");
                        try {
                            notificationType = Integer.parseInt(typeString);
                        } catch (NumberFormatException ex) {
                            // not a number; the type stays -1
                        }
                    }

                    // Any number NotificationType does not define, including -1, stays None and so
                    // falls through to the generic notification.
                    NotificationType type = NotificationType.None;
                    if (NotificationType.isDefined(notificationType)) {
                        type = NotificationType.Convert(notificationType);
                    }

                    MatchNotificationModel matchNotification = null;
                    MessageNotificationModel messageNotificationModel = null;
                    switch (type) {
                        case Match:
                            // A null result means the body could not be read into the model; then
                            // nothing is saved or shown.
                            matchNotification = parseMatchNotification(extras);
                            if (matchNotification != null) {
                                saveMatch(matchNotification);
                                showMatchNotification(matchNotification);
                            }
                            break;
                        case Message:
                            messageNotificationModel = parseMessageNotification(extras);
                            if (messageNotificationModel != null) {
                                // handleMessageNotification does the storing and the announcing
                                // itself.
                                handleMessageNotification(messageNotificationModel);
                            }
                            break;
                        case None:
                        default:
                            showGenericNotification(extras);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Jackson binds the body string to the model. Any exception while reading is swallowed, and
     * the method returns null.
     */
    private MatchNotificationModel parseMatchNotification(Bundle extras) {
        MatchNotificationModel matchNotificationModel = null;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            matchNotificationModel = objectMapper.readValue(extras.getString("body"), MatchNotificationModel.class);
        } catch (Exception e) {

        }
        return matchNotificationModel;
    }

    /**
     * Same contract as parseMatchNotification: the body is bound by Jackson, and null is returned
     * on any exception.
     */
    private MessageNotificationModel parseMessageNotification(Bundle extras) {
        MessageNotificationModel messageNotificationModel = null;
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            messageNotificationModel = objectMapper.readValue(extras.getString("body"), MessageNotificationModel.class);
        } catch (Exception ex) {

        }
        return messageNotificationModel;
    }

    /**
     * Shows nothing unless the body is a non-empty JSON object with a message field; malformed
     * JSON is caught and ignored.
     */
    private void showGenericNotification(Bundle bundle) {
        if (bundle.containsKey("body")) {
            String notificationBody = bundle.getString("body");
            if (!TextUtils.isEmpty(notificationBody)) {
                try {
                    JSONObject jsonObject = new JSONObject(notificationBody);
                    if (jsonObject.has("message")) {
                        String message = jsonObject.getString("message");
                        // Tapping opens SplashScreen. Request code 0 with FLAG_UPDATE_CURRENT
                        // reuses the same PendingIntent each time.
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                                new Intent(this, SplashScreen.class), PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(this)
                                        .setSmallIcon(getNotificationIcon())
                                        .setColor(getResources().getColor(R.color.notification_icon_bg))
                                        .setContentTitle(getString(R.string.notification))
                                        .setStyle(new NotificationCompat.BigTextStyle()
                                                .bigText(message))
                                        .setAutoCancel(true)
                                        .setVibrate(vibratePattern)
                                        .setContentText(message);

                        mBuilder.setContentIntent(contentIntent);
                        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Tag "generic" with id 3 differs from the message (1) and match (2)
                        // pairs, so a later generic notice replaces the earlier one without
                        // touching the others.
                        service.notify("generic", 3, mBuilder.build());
                        vibrate();
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Builds the row through MatchModel so it uses the same column mapping as
     * convertToContentValues. hasUpdates is set to true, so a new match is stored as updated.
     */
    private void saveMatch(MatchNotificationModel matchNotificationModel) {
        MatchModel matchModel = new MatchModel();
        matchModel.setUserId(matchNotificationModel.getMatchedUserId());
        matchModel.setHasUpdates(true);
        matchModel.setMatchDate(matchNotificationModel.getMatchedDate());
        matchModel.setMatchId(matchNotificationModel.getMatchId());
        matchModel.setPhotoUrl(matchNotificationModel.getMatchedProfilePhoto());
        matchModel.setUserName(matchNotificationModel.getMatchedUserName());
        ContentValues values = matchModel.convertToContentValues();

        // The insert goes through the content provider at MATCHES_URI.
        this.getContentResolver().insert(DataProvider.MATCHES_URI, values);
    }

    private void showMatchNotification(MatchNotificationModel model) {
        String message = getString(R.string.new_match);
        // In the foreground, the model goes to in-process receivers of the "new_match" action
        // under the key data_match_notification_model, and the device vibrates instead of posting
        // a notification.
        if (ForegroundTracker.isInForeground()) {
            Intent intent = new Intent("new_match");
            intent.putExtra("data_match_notification_model", model);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            vibrate();
        } else {
            Intent intent = new Intent(this, MatchActivity.class);
            intent.setAction("action_new_match");
            intent.putExtra("data_match_notification_model", model);
            // NEW_TASK lets the activity start from outside an activity context. CLEAR_TASK clears
            // any existing task so MatchActivity starts it afresh.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Request code 0 with FLAG_UPDATE_CURRENT means a second match replaces the extras of
            // the pending intent, so tapping opens the latest match.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this);

            mBuilder.setSmallIcon(getNotificationIcon())
                    .setColor(getResources().getColor(R.color.notification_icon_bg))
                    .setContentTitle(getString(R.string.notification))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setAutoCancel(true)
                    .setVibrate(vibratePattern)
                    .setContentText(message);

            mBuilder.setContentIntent(contentIntent);

            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed tag and id keep at most one match notification on screen; a newer one
            // replaces it.
            service.notify("match", 2, mBuilder.build());
        }
    }
    /**
     * Order: flag the match as updated, store the message, then notify. The match is looked up by
     * the sender's user id; with no stored match there is nothing to flag.
     */
    private void handleMessageNotification(MessageNotificationModel notificationModel) {
        DatabaseHelper helper = new DatabaseHelper(this);
        MatchModel match = helper.getMatchByUserId(notificationModel.getFromUserId());
        if (match != null) helper.setMatchUpdate(match.getMatchId(), true);
        // The message is stored whether or not a match was found for the sender.
        saveMessage(notificationModel);
        if (ForegroundTracker.isInForeground()) {
            // Receivers of "new_message" read the model under data_message_notification_model, a
            // different key from the one ChatActivity gets below.
            Intent intent = new Intent("new_message");
            intent.putExtra("data_message_notification_model", notificationModel);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            vibrate();
        } else {
            String message = getString(R.string.new_message);

            Intent intent = new Intent(this, ChatActivity.class);
            intent.setAction("action_open_chat");
            intent.putExtra("data_notification_model", notificationModel);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // addParentStack adds the parent activities declared for ChatActivity, so Back from
            // the opened chat goes to them.
            stackBuilder.addParentStack(ChatActivity.class);

            stackBuilder.addNextIntent(intent);
            // Request code 0 with FLAG_UPDATE_CURRENT means the pending intent always carries the
            // latest message's model.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this);

            mBuilder.setSmallIcon(getNotificationIcon())
                    .setColor(getResources().getColor(R.color.notification_icon_bg))
                    .setContentTitle(getString(R.string.notification))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setAutoCancel(true)
                    .setVibrate(vibratePattern)
                    .setContentText(message);

            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Tag "message" with id 1 keeps a single message notification, replaced by each new
            // one.
            service.notify("message", 1, mBuilder.build());
        }
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Repeat index -1 plays the pattern once; an index of 0 would loop it until cancelled.
        v.vibrate(vibratePattern, -1);
    }

    /**
     * Column names must match the messages table behind MESSAGES_URI. IsMine is false because the
     * row came from fromUserId, and MessageId is stored in its string form.
     */
    private void saveMessage(MessageNotificationModel notificationModel) {
        ContentValues values = new ContentValues();
        values.put("MessageId", notificationModel.getMessageId().toString());
        values.put("Body", notificationModel.getBody());
        values.put("SentDate", notificationModel.getSentDate());
        values.put("fromUserId", notificationModel.getFromUserId());
        values.put("toUserId", notificationModel.getToUserId());
        values.put("MatchId", notificationModel.getMatchId());
        values.put("IsMine", false);

        this.getContentResolver().insert(DataProvider.MESSAGES_URI, values);
    }

    private int getNotificationIcon() {
        // From API 21 on, one drawable is used as the small icon; older versions get the other.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.nav_lips3 : R.drawable.icon_lips_64_64;
    }
}
