/*
 * Drives the chat screens end to end against the test server. A user signs in, opens the match
 * list from the toolbar badge, picks a match by name and exchanges messages with a second account
 * that calls the server directly through Peer. The static helpers at the bottom are also used by
 * other tests: openChat taps the badge's parent and follows the started ChatActivity, open clicks
 * a row by name, send types and taps send, and row reads a text field from a freshly built adapter
 * view. Every step that depends on the server or a push waits with pump until its condition holds.
 */
package com.torvarel.kisskiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ChatTest extends AppTest {

    /** The reply comes by push before the next poll: the own copy, dated otherwise than the server's, sorted after it. */
    @Test
    public void matchesChatBothWaysThroughTheServerAndOpenTheProfile() throws Exception {
        ChatActivity chat = openChat(signIn(R.id.fb_login_button, "fb-elena"), "Dmitry");
        send(chat, "Hi Dmitry");
        Peer dmitry = new Peer("vk", "vk-dmitry");
        // Waits until the server holds the sent message for match 1, so that Dmitry's reply is
        // sent after it.
        pump(() -> dmitry.call("GET", "message?matchId=1", null).contains("Hi Dmitry"));

        // Dmitry answers through the server, not through the UI, so the open chat has to pick the
        // reply up by itself.
        dmitry.call("POST", "message", "{\"matchId\":1,\"content\":\"Hello Elena\"}");
        ListView messages = list(chat);
        pump(() -> messages.getCount() == 2);
        assertEquals("Hi Dmitry", row(messages, 0, R.id.messageText));
        assertEquals("Hello Elena", row(messages, 1, R.id.messageText));
        // Position 0 is Elena's own message; its photo is aligned to the parent's right.
        View own = messages.getAdapter().getView(0, null, messages).findViewById(R.id.personImage);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) own.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);

        chat.findViewById(R.id.toolbar_title).performClick();
        // A one-element array lets the lambda keep the intent it found.
        Intent[] next = new Intent[1];
        // Skips the location prompt that the search screen beneath keeps asking for.
        pump(() -> (next[0] = shadowOf(chat).getNextStartedActivity()) != null && next[0].getComponent() != null);
        // The profile screen is built by hand from the caught intent, since Robolectric does not
        // start activities by itself.
        ProfileViewActivity profile = Robolectric.buildActivity(ProfileViewActivity.class, next[0]).setup().get();
        assertEquals("Dmitry (31)", ((TextView) profile.findViewById(R.id.nameAge)).getText().toString());
    }

    @Test
    public void deleteAndReportEndTheMatchOnTheServerAndOnlyTheReportCarriesAReason() throws Exception {
        // Boris (id 2) likes Elena (id 5) and she likes him back, so Elena has two matches, Dmitry
        // and Boris.
        new Peer("fb", "fb-boris").call("POST", "user/like", "{\"likedUserId\":5,\"liked\":true}");
        Peer elena = new Peer("fb", "fb-elena");
        elena.call("POST", "user/like", "{\"likedUserId\":2,\"liked\":true}");
        ChatActivity chat = openChat(signIn(R.id.fb_login_button, "fb-elena"), "Dmitry");

        shadowOf(chat).clickMenuItem(R.id.action_delete_match);
        // After the delete only Boris remains; both the adapter count and the drawn children must
        // drop to one, so the list has been redrawn.
        pump(() -> list(chat).getCount() == 1 && list(chat).getChildCount() == 1);
        open(chat, "Boris");
        shadowOf(chat).clickMenuItem(R.id.action_report_user);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item at position 1 is the one the report below records as reason=2.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits both for the emptied list and for the server's match list for Elena to be empty.
        pump(() -> list(chat).getCount() == 0 && elena.call("GET", "match/list", null).equals("[]"));

        // Only one report exists, so deleting Dmitry's match sent none.
        assertEquals("[Report[byUserId=5, userId=2, reason=2]]", server.reports());
    }

    @Test
    public void aRowRecycledForAMatchWithoutPhotoKeepsNoChatOfTheMatchBefore() {
        // An empty batch with overrideAll leaves Boris with no photo.
        Peer boris = new Peer("fb", "fb-boris");
        boris.call("POST", "photos/batch?overrideAll=true", "[]");
        boris.call("POST", "user/like", "{\"likedUserId\":5,\"liked\":true}");
        new Peer("fb", "fb-elena").call("POST", "user/like", "{\"likedUserId\":2,\"liked\":true}");
        ((View) signIn(R.id.fb_login_button, "fb-elena").findViewById(R.id.nav_lips_count).getParent()).performClick();
        ListView matches = list(follow(ChatActivity.class));
        pump(() -> matches.getChildCount() == 2);
        // The order of the two rows is not fixed, so the index of Dmitry's row is found first.
        int dmitry = row(matches, 0, R.id.name).equals("Dmitry") ? 0 : 1;

        // Builds Boris's row by handing in Dmitry's drawn row to be reused; the photo must then
        // carry no click listener, so nothing of Dmitry's row survives.
        View recycled = matches.getAdapter().getView(1 - dmitry, matches.getChildAt(dmitry), matches);
        assertEquals("Boris", ((TextView) recycled.findViewById(R.id.name)).getText().toString());
        assertFalse(recycled.findViewById(R.id.personImage).hasOnClickListeners());
    }

    /** Opens the match list by the toolbar's matches item, then the chat with the named match. */
    static ChatActivity openChat(MainActivity main, String name) {
        ((View) main.findViewById(R.id.nav_lips_count).getParent()).performClick();
        ChatActivity chat = follow(ChatActivity.class);
        // Waits until at least one row is drawn, since open clicks a drawn child by its index.
        pump(() -> list(chat).getChildCount() > 0);
        open(chat, name);
        return chat;
    }

    /**
     * Clicks the first row whose name matches; if no row matches, nothing is clicked.
     */
    static void open(ChatActivity chat, String name) {
        ListView matches = list(chat);
        for (int i = 0; i < matches.getCount(); i++) {
            if (row(matches, i, R.id.name).equals(name)) {
                matches.performItemClick(matches.getChildAt(i), i, matches.getItemIdAtPosition(i));
                break;
            }
        }
        // The wait ends once a send button can be found in the activity.
        pump(() -> chat.findViewById(R.id.send) != null);
    }

    /**
     * Types the text into the message field and taps send; it does not wait for the server.
     */
    static void send(ChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.message)).setText(text);
        chat.findViewById(R.id.send).performClick();
    }

    static ListView list(ChatActivity chat) {
        return chat.findViewById(android.R.id.list);
    }

    /**
     * Asks the adapter for a new view at the position instead of reading a drawn child, so rows
     * that are not drawn can be read too; the view with textId must be a TextView.
     */
    static String row(ListView list, int position, int textId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }
}
