/*
 * Exposes the app's SQLite tables for matches, messages and profiles as a content provider under
 * three collection URIs. A static UriMatcher maps each URI to code 1, 2 or 3, and that code picks
 * the table in every operation; getType reads a MIME string keyed by the same codes. Query cursors
 * are registered for change notification on the requested URI. The insert paths call notifyChange
 * on that URI after writing, so observing cursors reload. Match sync and message bulk insert
 * remove stale rows, while delete and update are rejected outright.
 */
package com.torvarel.kisskiss.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.SparseArray;

public class DataProvider extends ContentProvider {

    /**
     * The authority in this URI must be the same string passed to URI_MATCHER.addURI below, or the
     * constants would never match.
     */
    public final static Uri BASE_URI = Uri.parse("content://com.torvarel.kisskiss");

    public final static Uri MATCHES_URI = Uri.withAppendedPath(BASE_URI, "Matches");
    public final static Uri MESSAGES_URI = Uri.withAppendedPath(BASE_URI, "Messages");
    public final static Uri PROFILES_URI = Uri.withAppendedPath(BASE_URI, "Profiles");

    /**
     * The constructor argument 0 is the code for the bare authority URI. No table or MIME entry
     * exists for 0, so that URI behaves like an unknown one everywhere.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(0);
    private static final SparseArray<String> MIME_TYPES = new SparseArray<String>();

    /**
     * Assigned in onCreate; each operation opens the database through it on demand.
     */
    private SQLiteOpenHelper dbHelper;

    static {
        // Codes 1 to 3 are the case labels used by query, insert and bulkInsert, and each MIME
        // string is stored under the same code as its pattern.
        URI_MATCHER.addURI("com.torvarel.kisskiss", "Matches", 1);
        MIME_TYPES.put( 1,"vnd.android.cursor.dir/vnd.com.torvarel.kisskiss." + MATCHES_URI );
        URI_MATCHER.addURI("com.torvarel.kisskiss", "Messages", 2);
        MIME_TYPES.put( 2,"vnd.android.cursor.dir/vnd.com.torvarel.kisskiss." + MESSAGES_URI );
        URI_MATCHER.addURI("com.torvarel.kisskiss", "Profiles", 3);
        MIME_TYPES.put( 3,"vnd.android.cursor.dir/vnd.com.torvarel.kisskiss." + PROFILES_URI );
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened by the first getReadableDatabase or
        // getWritableDatabase call, not here.
        dbHelper = new DatabaseHelper( getContext() );
        return true;
    }

    /**
     * Returns null for any URI outside the three tables, including the bare authority URI. Each
     * cursor watches the URI it was requested with, so a later notifyChange on that URI from
     * insert or bulkInsert lets it reload.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch ( URI_MATCHER.match(uri) )
        {
            case 1:
                cursor = db.query(DatabaseHelper.MATCHES_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri( getContext().getContentResolver(), uri );
                break;
            case 2:
                cursor = db.query(DatabaseHelper.MESSAGES_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri( getContext().getContentResolver(), uri );
                break;

            case 3:
                cursor = db.query(DatabaseHelper.PROFILES_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri( getContext().getContentResolver(), uri );
                break;
        }

        return cursor;
    }

    /**
     * Null when the code has no entry, since SparseArray.get returns null for a missing key.
     */
    @Override
    public String getType(Uri uri) {
        return MIME_TYPES.get( URI_MATCHER.match(uri) );
    }

    /**
     * For matches, returns the inserted or already stored id appended to the URI. Messages and
     * profiles return null, and an unmatched URI falls through to null without writing anything.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch ( URI_MATCHER.match(uri) )
        {
            // Matches table
            case 1:
                Pair<Boolean, Long> result = insertMatch(values);
                // Only -1 counts as an error. When the MatchId already exists, result.first is
                // false, so no notification is sent, but the stored id is still returned.
                if ( -1 == result.second )
                {
                    throw new SQLiteException("Insert error:" + uri);
                }
                if ( result.first )
                    getContext().getContentResolver().notifyChange( uri, null );

                return Uri.withAppendedPath(uri, Long.toString(result.second));

            // Messages table
            case 2:
                // Unlike the other cases, the URI is passed down so the helper can build its error
                // message and its notification.
                insertMessage(uri, values);
                break;

            // Profiles table
            case 3:
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                // A plain insert, so a profile whose ProfileId already exists fails the primary
                // key. insert then returns -1, which becomes the exception below.
                long profileId = database.insert( DatabaseHelper.PROFILES_TABLE, null, values );
                if ( -1 == profileId )
                {
                    throw new SQLiteException("Insert error:" + uri);
                }
                ContentResolver resolver = getContext().getContentResolver();
                resolver.notifyChange( uri, null );
                return null;
        }

        return null;
    }

    /**
     * Messages has no unique constraint, so duplicates are filtered here. When a row with the same
     * MessageId exists, nothing is written and nobody is notified. Otherwise the row is inserted
     * and the given URI is notified, and an insert returning -1 throws.
     */
    private void insertMessage(Uri uri, ContentValues values) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor m_cursor = database.rawQuery(
                "SELECT _id FROM Messages WHERE MessageId = ?",
                new String[]{values.getAsString("MessageId")});
        if (m_cursor != null && m_cursor.getCount() > 0) {
            m_cursor.moveToNext();
            long m_id = m_cursor.getLong(0);
        } else {
            long messageId = database.insert(DatabaseHelper.MESSAGES_TABLE, null, values);
            if (-1 == messageId) {
                throw new SQLiteException("Insert error:" + uri);
            }
            ContentResolver resolver = getContext().getContentResolver();
            resolver.notifyChange(uri, null);
        }
        if (m_cursor != null) m_cursor.close();
    }

    /**
     * Returns the pair (inserted, id). If a row with this MatchId exists, the result is (false,
     * the MatchId value read from that row), and its other columns are not updated. Otherwise it
     * is (true, the result of insertWithOnConflict), which is the new row id or -1 on failure.
     */
    private Pair<Boolean, Long> insertMatch(ContentValues values) {
        boolean result = false;
        long id;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT MatchId FROM Matches WHERE MatchId = ?",
                new String[]{values.getAsString("MatchId")});
        if ( cursor != null && cursor.getCount() > 0 )
        {
            cursor.moveToNext();
            id = cursor.getLong( 0 );
        }
        else
        {
            id = database.insertWithOnConflict(DatabaseHelper.MATCHES_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            result = true;
        }
        if (cursor != null) cursor.close();

        return new Pair<>(result, id);
    }

    /**
     * Returns the count of values written for matches or messages, 0 for a null or empty match
     * array, and -1 for an unknown URI. Profiles throw.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int result = 0;
        switch ( URI_MATCHER.match(uri) ) {
            case 1:
                if ( values != null && values.length != 0 ) {
                    result = syncMatches(uri, values);
                }
                break;
            case 2:
                // An empty array leaves the stored messages untouched instead of clearing them.
                if ( values.length == 0 )
                    break;
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                database.beginTransaction();
                // Replaces the whole Messages table: every stored message, for every match, is
                // deleted before the new rows go in. This happens in one transaction, so the
                // delete and the inserts commit together.
                database.delete(DatabaseHelper.MESSAGES_TABLE, null, null);
                for(ContentValues value : values) {
                    // The insert's return value is not checked, so a failed row still counts
                    // toward values.length.
                    database.insert(DatabaseHelper.MESSAGES_TABLE, null, value);
                }
                database.setTransactionSuccessful();
                database.endTransaction();
                ContentResolver resolver = getContext().getContentResolver();
                resolver.notifyChange( uri, null );
                result = values.length;
                break;

            case 3:
                throw new UnsupportedOperationException("Bulk insert is not implemented for " + uri);

            default:
                result = -1;
                break;
        }
        return result;
    }

    /**
     * Aligns the Matches table with the list in values. Each entry is inserted if its MatchId is
     * new, then matches and messages whose MatchId is not in the list are deleted. Example: with
     * MatchIds 3 and 5 stored and values carrying 5 and 9, match 9 is inserted, 5 is kept, and 3
     * is removed along with its messages.
     */
    private int syncMatches(Uri uri, ContentValues[] values) {
        int result = 0;
        if ( values != null && values.length > 0 )
        {
            String[] ids = new String[ values.length ];
            int index = 0;
            for ( ContentValues cValue : values )
            {
                // Every entry must carry MatchId: getAsInteger yields null otherwise, and unboxing
                // that null throws. Going through Integer keeps each list item numeric, since the
                // list is concatenated into SQL below.
                ids[ index++ ] = Integer.toString(cValue.getAsInteger("MatchId"));
                // Runs before the transaction below begins, so each insert commits on its own.
                insertMatch( cValue );
            }

            String idList = TextUtils.join(",", ids);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // With values carrying MatchIds 5 and 9, the clause becomes MatchId NOT IN (5,9).
            db.delete( DatabaseHelper.MATCHES_TABLE, "MatchId NOT IN (" + idList + ")", null );
            db.delete(DatabaseHelper.MESSAGES_TABLE, "MatchId NOT IN (" + idList + ")", null);

            db.setTransactionSuccessful();
            db.endTransaction();

            Context context = getContext();
            if ( context != null )
            {
                ContentResolver resolver = context.getContentResolver();
                // Only the URI passed in is notified.
                resolver.notifyChange(uri, null);
            }

            result = values.length;
        }

        return result;
    }

    /**
     * The provider refuses direct deletes and updates; rows are removed only by bulkInsert syncing
     * or by DatabaseHelper's own methods.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException( "Delete - unsupported operation " + uri );
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update - unsupported operation " + uri);
    }
}
