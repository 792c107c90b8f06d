/*
 * Wraps the album list from a JSON response so Jackson can fill it and the whole list can be
 * passed as one Parcelable, with each album parceled by OkAlbumModel.
 */
package com.torvarel.kisskiss.models.Odnoklassniki;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OkAlbumResponse implements Parcelable {

    List<OkAlbumModel> albums;

    public List<OkAlbumModel> getAlbums() {
        return albums;
    }

    public void setAlbums(List<OkAlbumModel> albums) {
        this.albums = albums;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList records the list size first and writes a null list as size -1, which
        // createTypedArrayList below turns back into null.
        dest.writeTypedList(this.albums);
    }

    public OkAlbumResponse() {
    }

    protected OkAlbumResponse(Parcel in) {
        this.albums = in.createTypedArrayList(OkAlbumModel.CREATOR);
    }

    public static final Parcelable.Creator<OkAlbumResponse> CREATOR = new Parcelable.Creator<OkAlbumResponse>() {
        @Override
        public OkAlbumResponse createFromParcel(Parcel source) {
            return new OkAlbumResponse(source);
        }

        @Override
        public OkAlbumResponse[] newArray(int size) {
            return new OkAlbumResponse[size];
        }
    };
}
