/*
 * Carries one photo's id, source URL and pixel size. Jackson fills it from JSON, and it passes
 * between Android components as a Parcelable. The id has no setter; in this class only the Parcel
 * constructor assigns it. writeToParcel and the Parcel constructor share the order id, source,
 * width, height.
 */
package com.torvarel.kisskiss.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One photo: its server id and the URL it is loaded from. Unknown JSON keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PhotoModel implements Parcelable {
    private int id;
    private String source;
    /**
     * Width and height stay 0 unless set.
     */
    private int width;
    private int height;

    public int getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.source);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    public PhotoModel() {
    }

    /**
     * Reads in exactly the write order, since a mismatch would shift every later value.
     */
    protected PhotoModel(Parcel in) {
        this.id = in.readInt();
        this.source = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
    }

    public static final Creator<PhotoModel> CREATOR = new Creator<PhotoModel>() {
        public PhotoModel createFromParcel(Parcel source) {
            return new PhotoModel(source);
        }

        public PhotoModel[] newArray(int size) {
            return new PhotoModel[size];
        }
    };
}
