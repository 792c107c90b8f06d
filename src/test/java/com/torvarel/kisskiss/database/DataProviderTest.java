/*
 * Tests DataProvider through the app's ContentResolver, inserting rows built by match and message
 * and reading them back with rows. One test lets MatchService sync matches with the test backend.
 * The others work on the local tables alone and check how duplicates, unread counts and unknown
 * URIs are handled.
 */
package com.torvarel.kisskiss.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.torvarel.kisskiss.AppTest;
import com.torvarel.kisskiss.MainActivity;
import com.torvarel.kisskiss.R;
import com.torvarel.kisskiss.services.MatchService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DataProviderTest extends AppTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void syncWithTheServerDropsMatchesItNoLongerHoldsWithTheirMessages() {
        MainActivity main = signIn(R.id.vk_login_button, "vk-dmitry");
        // The sync after sign-in runs by itself; this waits until the matches table holds exactly
        // match 1.
        pump(() -> rows(DataProvider.MATCHES_URI, "MatchId") .equals("1"));
        resolver.insert(DataProvider.MATCHES_URI, match(9));
        resolver.insert(DataProvider.MESSAGES_URI, message("m1", 1));
        resolver.insert(DataProvider.MESSAGES_URI, message("m9", 9));

        main.startService(new Intent(main, MatchService.class).setAction("action_get_matches"));
        // Match 9 is not on the server, so this wait ends only when the sync has removed it. Its
        // message m9 goes with it, while m1 stays.
        pump(() -> rows(DataProvider.MATCHES_URI, "MatchId").equals("1"));
        assertEquals("m1", rows(DataProvider.MESSAGES_URI, "MessageId"));
    }

    @Test
    public void messagesAreKeptOncePerIdAndTheUnreadCountFollowsSeenMatches() {
        resolver.bulkInsert(DataProvider.MATCHES_URI, new ContentValues[] {match(1), match(2)});
        resolver.insert(DataProvider.MESSAGES_URI, message("a", 1));
        // The second insert of message a is dropped, so each message id is stored once.
        resolver.insert(DataProvider.MESSAGES_URI, message("a", 1));
        resolver.insert(DataProvider.MESSAGES_URI, message("b", 1));
        assertEquals("a,b", rows(DataProvider.MESSAGES_URI, "MessageId"));

        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Both matches were inserted with HasUpdate 1, so both count until one is marked seen.
        assertEquals(2, db.countMatchesWithUpdate());
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), MatchService.class)
                .setAction("action_mark_match_as_seen").putExtra("param_match_id", 2));
        // runStartedServices runs the queued service intent, so the count is read only after the
        // service has handled it.
        runStartedServices();
        assertEquals(1, db.countMatchesWithUpdate());
    }

    @Test
    public void unknownUrisAreRefused() {
        Uri unknown = Uri.withAppendedPath(DataProvider.BASE_URI, "Photos");
        assertNull(resolver.query(unknown, null, null, null, null));
        assertNull(resolver.getType(unknown));
        assertNull(resolver.insert(unknown, match(1)));
        assertEquals(-1, resolver.bulkInsert(unknown, new ContentValues[] {match(1)}));
        try {
            // Delete is refused even on a known URI.
            resolver.delete(DataProvider.MATCHES_URI, null, null);
            fail("delete is not supported");
        } catch (UnsupportedOperationException expected) {
        }
    }

    private static ContentValues match(int id) {
        ContentValues values = new ContentValues();
        values.put("MatchId", id);
        values.put("UserId", 100 + id);
        values.put("Name", "Match " + id);
        values.put("HasUpdate", 1);
        return values;
    }

    private static ContentValues message(String id, int matchId) {
        ContentValues values = new ContentValues();
        values.put("MessageId", id);
        values.put("Body", "Hello " + id);
        values.put("MatchId", matchId);
        return values;
    }

    /** One column of every row, in order, joined by commas. */
    private String rows(Uri uri, String column) {
        StringBuilder result = new StringBuilder();
        // Rows come sorted by the column itself; for example, matches 9 and 1 read back as 1,9. An
        // unknown URI makes query return null, so only known URIs may be passed.
        try (Cursor cursor = resolver.query(uri, new String[] {column}, null, null, column)) {
            while (cursor.moveToNext()) {
                result.append(result.length() > 0 ? "," : "").append(cursor.getString(0));
            }
        }
        return result.toString();
    }
}
