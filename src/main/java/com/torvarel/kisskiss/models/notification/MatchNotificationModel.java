/*
 * Carries the ids of a match and of the two users involved, plus the matched user's name, date and
 * profile photo. Jackson fills it from JSON and ignores unknown keys, and it implements Parcelable
 * so it can be passed between Android components. The three ints are written first and the three
 * strings after, and the Parcel constructor must read them in the same order.
 */
package com.torvarel.kisskiss.models.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Details of a match notification.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MatchNotificationModel implements Parcelable {

    /**
     * The ids are primitive ints, so a key absent from the JSON leaves them at 0 rather than null.
     */
    int matchId;
    int userId;
    int matchedUserId;
    String matchedUserName;
    /**
     * matchedDate and matchedProfilePhoto are kept as raw strings; no date parsing or URL checking
     * happens in this class.
     */
    String matchedDate;
    String matchedProfilePhoto;

    public String getMatchedDate() {
        return matchedDate;
    }

    public void setMatchedDate(String matchedDate) {
        this.matchedDate = matchedDate;
    }

    public String getMatchedProfilePhoto() {
        return matchedProfilePhoto;
    }

    public void setMatchedProfilePhoto(String matchedProfilePhoto) {
        this.matchedProfilePhoto = matchedProfilePhoto;
    }

    public int getMatchedUserId() {
        return matchedUserId;
    }

    public void setMatchedUserId(int matchedUserId) {
        this.matchedUserId = matchedUserId;
    }

    public String getMatchedUserName() {
        return matchedUserName;
    }

    public void setMatchedUserName(String matchedUserName) {
        this.matchedUserName = matchedUserName;
    }

    public int getMatchId() {
        return matchId;
    }

    public void setMatchId(int matchId) {
        this.matchId = matchId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.matchId);
        dest.writeInt(this.userId);
        dest.writeInt(this.matchedUserId);
        dest.writeString(this.matchedUserName);
        dest.writeString(this.matchedDate);
        dest.writeString(this.matchedProfilePhoto);
    }

    public MatchNotificationModel() {
    }

    /**
     * Reads the three ids with readInt and the rest with readString, mirroring writeToParcel.
     * Swapping two reads of the same type would silently swap the values instead of failing.
     */
    protected MatchNotificationModel(Parcel in) {
        this.matchId = in.readInt();
        this.userId = in.readInt();
        this.matchedUserId = in.readInt();
        this.matchedUserName = in.readString();
        this.matchedDate = in.readString();
        this.matchedProfilePhoto = in.readString();
    }

    public static final Creator<MatchNotificationModel> CREATOR = new Creator<MatchNotificationModel>() {
        @Override
        public MatchNotificationModel createFromParcel(Parcel source) {
            return new MatchNotificationModel(source);
        }

        @Override
        public MatchNotificationModel[] newArray(int size) {
            return new MatchNotificationModel[size];
        }
    };
}
