/*
 * Exercises push handling: pushes caused by another account acting on the server, and pushes
 * delivered directly as GCM bundles. Foreground tests expect the match screen to open at once, or
 * the open match list to mark an unread message. Background tests reset ForegroundTracker's start
 * and stop counters by reflection, so no screen counts as visible, then expect a tagged
 * notification and open its content intent by hand. push builds a bundle with notificationType as
 * a string and an optional body, then runs the started services so the receiving service handles
 * it straight away.
 */
package com.torvarel.kisskiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torvarel.kisskiss.database.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public class PushTest extends AppTest {
    /**
     * JSON body of Boris's like of user 1, Anna, sent through the server.
     */
    private static final String BORIS_LIKES_ANNA = "{\"likedUserId\":1,\"liked\":true}";

    @Test
    public void matchPushInTheForegroundOpensTheMatchScreenAndOnToItsChat() throws Exception {
        MainActivity main = signIn(R.id.vk_login_button, "vk-anna");
        new Peer("fb", "fb-boris").call("POST", "user/like", BORIS_LIKES_ANNA);
        // A match push in the foreground finishes the main screen in favour of the match screen.
        pump(main::isFinishing);

        MatchActivity match = follow(MatchActivity.class);
        assertEquals("You and Boris like each other", ((TextView) match.findViewById(R.id.like_each_other)).getText().toString());
        // The heading view must have a typeface set.
        assertNotNull(((TextView) match.findViewById(R.id.myp_myp)).getTypeface());
        match.findViewById(R.id.chat).performClick();
        ChatActivity chat = follow(ChatActivity.class);
        pump(() -> chat.findViewById(R.id.send) != null);
        assertEquals("Boris", ((TextView) chat.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void matchPushInTheBackgroundNotifiesAndContinueGoesBackToTheSearch() throws Exception {
        signIn(R.id.vk_login_button, "vk-anna");
        restartInTheBackground();
        new Peer("fb", "fb-boris").call("POST", "user/like", BORIS_LIKES_ANNA);
        // Match notifications use tag match and id 2, message notifications tag message and id 1.
        pump(() -> notification("match", 2) != null);

        MatchActivity match = open(notification("match", 2), MatchActivity.class);
        assertEquals("You and Boris like each other", ((TextView) match.findViewById(R.id.like_each_other)).getText().toString());
        match.findViewById(R.id.continue_search).performClick();
        follow(MainActivity.class);
    }

    @Test
    public void messagePushInTheBackgroundNotifiesAndOpensThatSendersChat() throws Exception {
        signIn(R.id.fb_login_button, "fb-elena");
        // Waits until the match with Dmitry, user 4, is stored locally before going to the
        // background.
        pump(() -> new DatabaseHelper(RuntimeEnvironment.getApplication()).getMatchByUserId(4) != null);
        restartInTheBackground();
        new Peer("vk", "vk-dmitry").call("POST", "message", "{\"matchId\":1,\"content\":\"Hello Elena\"}");
        pump(() -> notification("message", 1) != null);

        ChatActivity chat = open(notification("message", 1), ChatActivity.class);
        pump(() -> ChatTest.list(chat).getCount() == 1 && chat.findViewById(R.id.send) != null);
        assertEquals("Dmitry", ((TextView) chat.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Hello Elena", ChatTest.row(ChatTest.list(chat), 0, R.id.messageText));
    }

    @Test
    public void messagePushInTheForegroundMarksItsMatchInTheOpenListWithoutANotification() throws Exception {
        ChatActivity chat = ChatTest.openChat(signIn(R.id.fb_login_button, "fb-elena"), "Dmitry");
        // Backing out of the chat shows the match list again.
        chat.onBackPressed();
        pump(() -> ChatTest.list(chat).getChildCount() == 1);
        assertEquals(R.drawable.no_message, unreadMark(ChatTest.list(chat)));

        new Peer("vk", "vk-dmitry").call("POST", "message", "{\"matchId\":1,\"content\":\"Hello Elena\"}");
        // The open list switches the row's mark to the message drawable, and no notification is
        // posted.
        pump(() -> unreadMark(ChatTest.list(chat)) == R.drawable.message);
        assertNull(notification("message", 1));
    }

    @Test
    public void aMessageFromAUserWithNoStoredMatchIsStillNotified() {
        // Type 2 is a message push; match 7 and sender 3 are not stored on this device, yet a
        // notification is posted.
        push(2, "{\"messageId\":\"6f1c2d3e-0000-4000-8000-000000000001\",\"matchId\":7,\"body\":\"Hi\","
                + "\"sentDate\":\"2024-05-01T10:00:00.000Z\",\"fromUserId\":3,\"toUserId\":5}");
        assertNotNull(notification("message", 1));
    }

    @Test
    public void pushWithoutABodyShowsNothingAndOneOfUnknownTypeShowsItsMessage() {
        // Types 1 and 2 with no body post no notification.
        push(1, null);
        push(2, null);
        assertEquals(0, shadowOf(manager()).getAllNotifications().size());

        // Type 9 is neither of those, so its message becomes the text of a generic notification,
        // id 3, that opens the splash screen.
        push(9, "{\"message\":\"Welcome back\"}");
        Notification generic = notification("generic", 3);
        assertEquals("Welcome back", generic.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashScreen.class.getName(), shadowOf(generic.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Delivers a push as GCM does, its type as a string, and runs the service that receives it. */
    static void push(int type, String body) {
        Bundle data = new Bundle();
        data.putString("notificationType", Integer.toString(type));
        if (body != null) data.putString("body", body);
        GoogleCloudMessaging.deliver(RuntimeEnvironment.getApplication(), data);
        runStartedServices();
    }

    /** A new process woken by a push has started no screen yet. */
    private static void restartInTheBackground() throws Exception {
        // Both counters are static fields and are set to 0.
        for (String name : new String[] {"startedCount", "stoppedCount"}) {
            Field field = ForegroundTracker.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, 0);
        }
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification(String tag, int id) {
        return shadowOf(manager()).getNotification(tag, id);
    }

    /** Taps the notification: opens the last screen of its intent. */
    private static <T extends Activity> T open(Notification notification, Class<T> type) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The last intent in the stack is the screen that opens; any earlier ones lie beneath it.
        Intent intent = intents[intents.length - 1];
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs pending main looper work, so the screen's work queued during setup is done.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int unreadMark(ListView list) {
        // Reads the resource id from which row 0's unread mark was created.
        return shadowOf(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.messageImage)).getDrawable()).getCreatedFromResId();
    }
}
