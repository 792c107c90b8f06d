/*
 * A mutable holder for one album's id, name, photo count and cover URL that can travel in Intents
 * and Bundles as a Parcelable. A Parcel has no keys, so writeToParcel and the Parcel constructor
 * must list the fields in the same order and with the same types. CREATOR is the field Android
 * looks up to rebuild an instance.
 */
package com.torvarel.kisskiss.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One album of the signed-in social network: its id, name, photo count and cover image.
 */
public class AlbumModel implements Parcelable {
    private String id;
    private String name;
    private int photoCount;
    private String imageUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.photoCount);
        dest.writeString(this.imageUrl);
    }

    public AlbumModel() {
    }

    /**
     * Reads back in writeToParcel's order: id, name, count, URL. A new field must go in at the
     * same place in both.
     */
    protected AlbumModel(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.photoCount = in.readInt();
        this.imageUrl = in.readString();
    }

    public static final Creator<AlbumModel> CREATOR = new Creator<AlbumModel>() {
        public AlbumModel createFromParcel(Parcel source) {
            return new AlbumModel(source);
        }

        public AlbumModel[] newArray(int size) {
            return new AlbumModel[size];
        }
    };
}
