/*
 * Represents a match in three forms: JSON through Jackson, a Parcel for passing between
 * components, and ContentValues for the local matches table. The three use different names for the
 * same data; for example userName is "name" in JSON and "Name" as a column. Changing a field means
 * updating all three mappings.
 */
package com.torvarel.kisskiss.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Calendar;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MatchModel implements Parcelable {
    public MatchModel(){}

    public int getMatchId() {
        return matchId;
    }

    public void setMatchId(int matchId) {
        this.matchId = matchId;
    }

    public String getMatchDate() {
        return matchDate;
    }

    public void setMatchDate(String matchDate) {
        this.matchDate = matchDate;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public boolean isHasUpdates() {
        return hasUpdates;
    }

    public void setHasUpdates(boolean hasUpdates) {
        this.hasUpdates = hasUpdates;
    }

    int matchId;

    String matchDate;
    /**
     * These JSON names differ from the field names; fields without an annotation map through their
     * getters and setters.
     */
    @JsonProperty("name")
    String userName;
    @JsonProperty("profilePhoto")
    String photoUrl;
    @JsonProperty("matchedUserID")
    int userId;
    boolean hasUpdates;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other misreads every field after the change.
     */
    public MatchModel(Parcel parcel){
        this.userId = parcel.readInt();
        this.photoUrl = parcel.readString();
        this.userName = parcel.readString();
        this.matchDate = parcel.readString();
        this.matchId = parcel.readInt();
        this.hasUpdates = parcel.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeString(photoUrl);
        dest.writeString(userName);
        dest.writeString(matchDate);
        dest.writeInt(matchId);
        // The boolean travels as byte 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte((byte) (hasUpdates ? 1 : 0));
    }

    public static final Creator<MatchModel> CREATOR = new Creator<MatchModel>() {
        @Override
        public MatchModel createFromParcel(Parcel source) {
            return new MatchModel(source);
        }

        @Override
        public MatchModel[] newArray(int size) {
            return new MatchModel[size];
        }
    };

    /**
     * Uses the matches table's column names. UpdateDate is not a model field: it is the current
     * time in milliseconds at conversion, so each conversion stamps the row anew.
     */
    public ContentValues convertToContentValues(){
        ContentValues values = new ContentValues();
        values.put("MatchId", this.getMatchId());
        values.put("UserId", this.getUserId());
        values.put("Name", this.getUserName());
        values.put("ProfilePhotoUrl", this.getPhotoUrl());
        values.put("MatchDate", this.getMatchDate());
        values.put("HasUpdate", this.isHasUpdates());
        values.put("UpdateDate", Calendar.getInstance().getTimeInMillis());

        return values;
    }
}
