/*
 * Holds one album entry that Jackson builds from JSON, with snake_case keys mapped onto fields by
 * @JsonProperty and unknown keys ignored, and lets it travel between Android components as a
 * Parcelable. The cover photo is nested as an OkPhotoModel and is parceled by that class itself. A
 * Parcel carries no field names, so writeToParcel and the Parcel constructor must use the same
 * field order.
 */
package com.torvarel.kisskiss.models.Odnoklassniki;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OkAlbumModel implements Parcelable {

    String aid;
    @JsonProperty("album_type")
    String albumType;
    @JsonProperty("main_photo")
    OkPhotoModel mainPhoto;
    @JsonProperty("photos_count")
    int photosCount;
    String title;

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getAlbumType() {
        return albumType;
    }

    public void setAlbumType(String albumType) {
        this.albumType = albumType;
    }

    public OkPhotoModel getMainPhoto() {
        return mainPhoto;
    }

    public void setMainPhoto(OkPhotoModel mainPhoto) {
        this.mainPhoto = mainPhoto;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields go out in the order albumType, aid, title, photosCount, mainPhoto, and the Parcel
     * constructor reads them back in exactly this order, so any added field must take the same
     * position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.albumType);
        dest.writeString(this.aid);
        dest.writeString(this.title);
        dest.writeInt(this.photosCount);
        dest.writeParcelable(this.mainPhoto, flags);
    }

    public OkAlbumModel() {
    }

    protected OkAlbumModel(Parcel in) {
        this.albumType = in.readString();
        this.aid = in.readString();
        this.title = in.readString();
        this.photosCount = in.readInt();
        // The photo class's loader lets readParcelable find OkPhotoModel.CREATOR, and a null
        // mainPhoto written above comes back as null.
        this.mainPhoto = in.readParcelable(OkPhotoModel.class.getClassLoader());
    }

    public static final Parcelable.Creator<OkAlbumModel> CREATOR = new Parcelable.Creator<OkAlbumModel>() {
        @Override
        public OkAlbumModel createFromParcel(Parcel source) {
            return new OkAlbumModel(source);
        }

        @Override
        public OkAlbumModel[] newArray(int size) {
            return new OkAlbumModel[size];
        }
    };
}
