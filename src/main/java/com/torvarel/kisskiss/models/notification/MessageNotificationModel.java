/*
 * A read-only view of a message notification's fields, filled by JSON binding and passed between
 * components as a Parcelable. It has getters but no setters. Besides the Parcel constructor, only
 * code in this package can assign the fields directly.
 */
package com.torvarel.kisskiss.models.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

/**
 * Details of a message notification.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageNotificationModel implements Parcelable {

    /**
     * Package-private rather than private, so any class in this package can read or write these
     * fields directly.
     */
    UUID messageId;
    int matchId;
    int fromUserId;
    int toUserId;
    String body;
    String sentDate;

    public UUID getMessageId() {
        return messageId;
    }

    public int getMatchId() {
        return matchId;
    }

    public int getFromUserId() {
        return fromUserId;
    }

    public int getToUserId() {
        return toUserId;
    }

    public String getBody() {
        return body;
    }

    public String getSentDate() {
        return sentDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null id is parcelled as a null string and restored as null without going through
        // UUID.fromString.
        dest.writeString(this.messageId == null ? null : this.messageId.toString());
        dest.writeInt(this.matchId);
        dest.writeInt(this.fromUserId);
        dest.writeInt(this.toUserId);
        dest.writeString(this.body);
        dest.writeString(this.sentDate);
    }

    public MessageNotificationModel() {
    }

    /**
     * The order must match writeToParcel: id, match, sender, receiver, body, date.
     */
    protected MessageNotificationModel(Parcel in) {
        String tmpMessageId = in.readString();
        this.messageId = tmpMessageId == null ? null : UUID.fromString(tmpMessageId);
        this.matchId = in.readInt();
        this.fromUserId = in.readInt();
        this.toUserId = in.readInt();
        this.body = in.readString();
        this.sentDate = in.readString();
    }

    public static final Creator<MessageNotificationModel> CREATOR = new Creator<MessageNotificationModel>() {
        @Override
        public MessageNotificationModel createFromParcel(Parcel source) {
            return new MessageNotificationModel(source);
        }

        @Override
        public MessageNotificationModel[] newArray(int size) {
            return new MessageNotificationModel[size];
        }
    };
}
