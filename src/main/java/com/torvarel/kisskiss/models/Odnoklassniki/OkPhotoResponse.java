/*
 * Holds a photo list from a JSON response together with a total count and an anchor string, and
 * can be passed between Android components as a Parcelable. Each photo in the list is parceled by
 * OkPhotoModel itself.
 */
package com.torvarel.kisskiss.models.Odnoklassniki;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OkPhotoResponse implements Parcelable {

    private String anchor;
    private List<OkPhotoModel> photos;
    private int totalCount;

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public List<OkPhotoModel> getPhotos() {
        return photos;
    }

    public void setPhotos(List<OkPhotoModel> photos) {
        this.photos = photos;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Values go out as totalCount, then anchor, then the photo list, and the Parcel
        // constructor reads them in that same order. A null photo list comes back as null, because
        // writeTypedList marks it with a size of -1.
        dest.writeInt(this.totalCount);
        dest.writeString(this.anchor);
        dest.writeTypedList(this.photos);
    }

    public OkPhotoResponse() {
    }

    protected OkPhotoResponse(Parcel in) {
        this.totalCount = in.readInt();
        this.anchor = in.readString();
        this.photos = in.createTypedArrayList(OkPhotoModel.CREATOR);
    }

    public static final Parcelable.Creator<OkPhotoResponse> CREATOR = new Parcelable.Creator<OkPhotoResponse>() {
        @Override
        public OkPhotoResponse createFromParcel(Parcel source) {
            return new OkPhotoResponse(source);
        }

        @Override
        public OkPhotoResponse[] newArray(int size) {
            return new OkPhotoResponse[size];
        }
    };
}
