/*
 * Owns the SQLite file behind DataProvider: it creates the Matches, Messages and Profiles tables
 * and adds direct read and write helpers that bypass the provider. Match rows are keyed by a
 * unique MatchId, and messages refer to them through their own MatchId column; deleteMatch and the
 * provider's sync remove both together. The profile row stores its photo list as a JSON string,
 * written and read with Jackson. Of the direct writers, only deleteMatch notifies observers, and
 * only on the matches URI.
 */
package com.torvarel.kisskiss.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torvarel.kisskiss.models.Gender;
import com.torvarel.kisskiss.models.MatchModel;
import com.torvarel.kisskiss.models.PhotoModel;
import com.torvarel.kisskiss.models.ProfileModel;

import java.util.Calendar;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    public final static String MATCHES_TABLE = "Matches";
    public final static String MESSAGES_TABLE = "Messages";
    public final static String PROFILES_TABLE = "Profiles";

    /**
     * Kept so deleteMatch can notify content observers; it is null only if the constructor
     * received null.
     */
    Context context = null;

    public DatabaseHelper(Context context) {
        // Version 10. Raising it makes onUpgrade run, which discards all stored data.
        super(context, "KissKissDB", null, 10);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE(MatchId) backs the CONFLICT_IGNORE insert in DataProvider. HasUpdate holds 0 or 1
        // and UpdateDate holds epoch milliseconds; setMatchUpdate writes both.
        db.execSQL("CREATE TABLE Matches ( _id INTEGER PRIMARY KEY, MatchId INTEGER, UserId INTEGER, Name TEXT, ProfilePhotoUrl TEXT,"
                + " MatchDate TEXT,HasUpdate INTEGER, UpdateDate INTEGER, UNIQUE( MatchId ) )");
        // MessageId carries no unique constraint, so DataProvider.insertMessage checks for an
        // existing MessageId before inserting.
        db.execSQL("CREATE TABLE Messages ( _id INTEGER PRIMARY KEY, MessageId TEXT, Body TEXT, SentDate TEXT, IsMine INTEGER"
                + ", MatchId INTEGER, fromUserId INTEGER, toUserId INTEGER  ) ");
        // ProfileId is the primary key, so saveProfile's CONFLICT_REPLACE overwrites the row with
        // the same id. Photos holds a JSON array.
        db.execSQL("CREATE TABLE Profiles ( ProfileId INTEGER PRIMARY KEY, Age INTEGER, Distance INTEGER,"
                + " Gender INTEGER, LastActive TEXT, Name TEXT, Photos TEXT, ProfilePhoto TEXT, Summary TEXT,  UNIQUE( ProfileId ) ) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: on any version change every table is dropped and recreated, losing the
        // cached matches, messages and profile.
        dropTables(db);
        onCreate(db);
    }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL( "DROP TABLE IF EXISTS " + MATCHES_TABLE );
        db.execSQL( "DROP TABLE IF EXISTS " + MESSAGES_TABLE );
        db.execSQL( "DROP TABLE IF EXISTS " + PROFILES_TABLE );
    }

    /**
     * Builds a model from the first row whose UserId matches, or returns null when there is none.
     * HasUpdate maps to true only for the value 1.
     */
    public MatchModel getMatchByUserId(long userId) {
        MatchModel model = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Matches WHERE UserId = ?", new String[] { Long.toString( userId ) });
        if ( cursor != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            model = new MatchModel();
            model.setMatchId(cursor.getInt(cursor.getColumnIndex("MatchId")));
            model.setMatchDate(cursor.getString(cursor.getColumnIndex("MatchDate")));
            model.setPhotoUrl(cursor.getString(cursor.getColumnIndex("ProfilePhotoUrl")));
            model.setUserId(cursor.getInt(cursor.getColumnIndex("UserId")));
            model.setUserName(cursor.getString(cursor.getColumnIndex("Name")));
            model.setHasUpdates( cursor.getInt(cursor.getColumnIndex("HasUpdate")) == 1 );
        }
        if (cursor != null) cursor.close();
        return model;
    }

    /**
     * Upserts by ProfileId. CONFLICT_REPLACE removes any row with the same id and inserts this
     * one, so every column takes the new values.
     */
    public void saveProfile(ProfileModel profileModel) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues profileValues = new ContentValues();
        profileValues.put("ProfileId", profileModel.getId());
        profileValues.put("Age", profileModel.getAge());
        profileValues.put("Distance", profileModel.getDistance());
        profileValues.put("Gender", profileModel.getGender().getValue());
        profileValues.put("LastActive", profileModel.getLastActive());
        profileValues.put("Name", profileModel.getName());
        profileValues.put("ProfilePhoto", profileModel.getProfilePhoto());
        profileValues.put("Summary", profileModel.getSummary());
        ObjectMapper mapper = new ObjectMapper();
        try {
            // If serialization throws, the exception is swallowed and Photos is left out, so the
            // replacing row stores null in that column.
            profileValues.put("Photos", mapper.writeValueAsString( profileModel.getPhotos()));
        } catch (Exception e) {}

        db.insertWithOnConflict(PROFILES_TABLE, null, profileValues, SQLiteDatabase.CONFLICT_REPLACE );
    }

    /**
     * Reads only the first row the unordered query returns, and returns null when the table is
     * empty.
     */
    public ProfileModel getProfile() {
        ProfileModel result = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Profiles", null);
        if ( cursor != null && cursor.getCount() > 0 )
        {
            cursor.moveToFirst();
            result = new ProfileModel();
            result.setId( cursor.getInt(cursor.getColumnIndex("ProfileId")) );
            result.setAge( cursor.getInt(cursor.getColumnIndex("Age")) );
            result.setDistance( cursor.getInt(cursor.getColumnIndex("Distance")) );
            result.setGender( Gender.parseInt(cursor.getInt(cursor.getColumnIndex("Gender")) ));
            result.setLastActive( cursor.getString(cursor.getColumnIndex("LastActive")) );
            result.setName( cursor.getString( cursor.getColumnIndex("Name") ));
            result.setProfilePhoto(cursor.getString(cursor.getColumnIndex("ProfilePhoto")));
            result.setSummary(cursor.getString(cursor.getColumnIndex("Summary")));
            String photos = cursor.getString(cursor.getColumnIndex("Photos"));
            // A null or empty Photos column, or JSON that fails to parse, leaves the model's
            // photos unset instead of failing.
            if ( photos != null && !photos.isEmpty() ) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // The anonymous TypeReference carries the generic type List<PhotoModel>, so
                    // Jackson builds PhotoModel elements rather than maps.
                    List<PhotoModel> list = mapper.readValue(photos, new TypeReference<List<PhotoModel>>() {
                    });
                    result.setPhotos( list );
                } catch (Exception e) {}
            }
        }
        if (cursor != null) cursor.close();

        return result;
    }

    /**
     * Sets HasUpdate to 1 or 0 and stamps UpdateDate with the current time in milliseconds on the
     * row with this MatchId. An unknown id changes nothing, and no observer is notified.
     */
    public void setMatchUpdate(int matchId, boolean hasUpdate) {
        ContentValues values = new ContentValues();
        values.put("HasUpdate", hasUpdate ? 1 : 0);
        values.put("UpdateDate", Calendar.getInstance().getTimeInMillis());
        String[] params = { Integer.toString( matchId ) };
        getWritableDatabase().update( MATCHES_TABLE, values, "MatchId=?", params );
    }

    public long countMatchesWithUpdate() {
        // COUNT always returns exactly one row, so no flagged matches yields 0 rather than an
        // exception.
        SQLiteStatement statement = getReadableDatabase().compileStatement("SELECT COUNT(1) FROM Matches WHERE HasUpdate = 1");
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    public void deleteMatch( int matchId ) {
        // A matchId of 0 is treated as no match, and nothing is deleted.
        if ( matchId != 0 ) {
            String[] params = { Integer.toString( matchId ) };
            SQLiteDatabase db = getWritableDatabase();
            // Messages are deleted before their match; the two deletes do not share a transaction.
            db.delete(MESSAGES_TABLE, "MatchId=?", params);
            db.delete(MATCHES_TABLE, "MatchId=?", params);
            if ( context != null )
            {
                // Observers of MATCHES_URI are notified; the messages URI is not.
                context.getContentResolver().notifyChange( DataProvider.MATCHES_URI, null );
            }
        }
    }

    /**
     * Empties all three tables but keeps their schema, without notifying observers.
     */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(MATCHES_TABLE, null, null);
        db.delete(MESSAGES_TABLE, null, null);
        db.delete(PROFILES_TABLE, null, null);
    }


}
