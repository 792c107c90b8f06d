/*
 * Holds one chat message. It is filled either by Jackson from JSON through the no-argument
 * constructor, or on the device through the three-argument constructor for a message just written.
 * It passes between components as a Parcelable that carries every field, mine included, in an
 * order shared by writeToParcel and the Parcel constructor.
 */
package com.torvarel.kisskiss.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

/**
 * One chat message. The server sends messageId, text, dateTime, fromUserId and toUserId; mine is
 * set only for a message written on this device. Unknown JSON keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MessageModel implements Parcelable {
    private UUID messageId;
    private String text;
    private String dateTime;
    private int fromUserId;
    private int toUserId;
    private boolean mine;

    public MessageModel() {
    }

    /**
     * For a message composed here: messageId stays null and both user ids stay 0 until set, and
     * only toUserId has a setter.
     */
    public MessageModel(boolean mine, String dateTime, String text) {
        this.mine = mine;
        this.dateTime = dateTime;
        this.text = text;
    }

    public UUID getMessageId() {
        return messageId;
    }

    public String getText() {
        return text;
    }

    public String getDateTime() {
        return dateTime;
    }

    public int getFromUserId() {
        return fromUserId;
    }

    public int getToUserId() {
        return toUserId;
    }

    public void setToUserId(int toUserId) {
        this.toUserId = toUserId;
    }

    public boolean isMine() {
        return mine;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null id goes out as a null string and comes back as null, because the reader skips
        // UUID.fromString, which would fail on null.
        dest.writeString(this.messageId == null ? null : this.messageId.toString());
        dest.writeString(this.text);
        dest.writeString(this.dateTime);
        dest.writeInt(this.fromUserId);
        dest.writeInt(this.toUserId);
        // The boolean travels as one byte, 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte((byte) (this.mine ? 1 : 0));
    }

    protected MessageModel(Parcel in) {
        String tmpMessageId = in.readString();
        this.messageId = tmpMessageId == null ? null : UUID.fromString(tmpMessageId);
        this.text = in.readString();
        this.dateTime = in.readString();
        this.fromUserId = in.readInt();
        this.toUserId = in.readInt();
        this.mine = in.readByte() != 0;
    }

    public static final Creator<MessageModel> CREATOR = new Creator<MessageModel>() {
        public MessageModel createFromParcel(Parcel source) {
            return new MessageModel(source);
        }

        public MessageModel[] newArray(int size) {
            return new MessageModel[size];
        }
    };
}
